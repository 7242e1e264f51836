// Stand-in for Framed Blocks' CamoContainer: holds one camouflage content, or none.
package xfacthd.framedblocks.api.camo;

import org.jetbrains.annotations.Nullable;

public class CamoContainer {
    @Nullable
    private final CamoContent content;

    public CamoContainer(@Nullable CamoContent content) {
        this.content = content;
    }

    @Nullable
    public CamoContent getContent() {
        return content;
    }
}
