// Stand-in for Offgrid's Cell: the block states placed off-grid inside one block position, and its light.
package dev.tazer.offgrid.world;

import java.util.List;

public record Cell(int light, List<Overlay> overlays) {
}
