#include contraptionlights:light_volume

// Every sub-level's occupancy stacked along Z (SubLevelOccluderAtlas); SubGridInfo is (sizeX, sizeY, sizeZ, zOffset).
uniform sampler3D OccluderAtlas;
uniform int SubCount;
uniform mat4 SubWorldToLocal[16];
uniform ivec4 SubGridInfo[16];

bool clSolid(ivec3 cell, int grid) {
    if (grid < 0) {
        return clWorldSolid(cell);
    }
    ivec4 info = SubGridInfo[grid];
    if (any(lessThan(cell, ivec3(0))) || any(greaterThanEqual(cell, info.xyz))) {
        return false;
    }
    return texelFetch(OccluderAtlas, ivec3(cell.xy, cell.z + info.w), 0).r > 0.0;
}

void main() {
    vec3 pos;
    vec3 normal;
    vec3 albedo;
    if (!clSurface(pos, normal, albedo) || distance(pos, lightPos) >= lightRadius) {
        discard;
    }
    vec3 start = pos + normal * 0.05;
    if (clBlocked(start - GridOrigin, lightPos - GridOrigin, -1)) {
        discard;
    }
    for (int i = 0; i < min(SubCount, 16); i++) {
        vec3 a = (SubWorldToLocal[i] * vec4(start, 1.0)).xyz;
        vec3 b = (SubWorldToLocal[i] * vec4(lightPos, 1.0)).xyz;
        if (clBlocked(a, b, i)) {
            discard;
        }
    }
    fragColor = clShade(pos, normal, albedo);
}
