#include contraptionlights:light_volume

// Bound by WorldLightRenderer; without an occupancy atlas they only describe the structures' grids.
uniform int SubCount;
uniform mat4 SubWorldToLocal[16];
uniform ivec4 SubGridInfo[16];

bool clSolid(ivec3 cell, int grid) {
    return clWorldSolid(cell);
}

void main() {
    vec3 pos;
    vec3 normal;
    vec3 albedo;
    if (!clSurface(pos, normal, albedo) || distance(pos, lightPos) >= lightRadius) {
        discard;
    }
    if (clBlocked(pos + normal * 0.05 - GridOrigin, lightPos - GridOrigin, -1)) {
        discard;
    }
    fragColor = clShade(pos, normal, albedo);
}
