// Stand-in for Create's PlacardBlock: the block that frames an item.
package com.simibubi.create.content.decoration.placard;

import net.minecraft.world.level.block.Block;

public class PlacardBlock extends Block {
    public PlacardBlock() {
    }

    public PlacardBlock(Properties properties) {
        super(properties);
    }
}
