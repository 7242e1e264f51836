#include veil:camera

uniform sampler2D VeilDynamicAlbedoSampler;
uniform sampler2D VeilDynamicNormalSampler;
uniform sampler2D DiffuseDepthSampler;

// World voxel grid bound by DDALightRenderer.uploadVoxelGridUniforms: a non-zero texel is solid.
uniform sampler3D BlockGrid;
uniform vec3 GridOrigin;

flat in vec3 lightPos;
flat in vec3 lightColor;
flat in float lightRadius;

out vec4 fragColor;

// Solid test of a cell in grid `grid`: -1 is the world grid, otherwise a sub-level. Defined by each program.
bool clSolid(ivec3 cell, int grid);

bool clWorldSolid(ivec3 cell) {
    if (any(lessThan(cell, ivec3(0))) || any(greaterThanEqual(cell, textureSize(BlockGrid, 0)))) {
        return false;
    }
    return texelFetch(BlockGrid, cell, 0).r > 0.0;
}

// Reads the surface under this pixel in world space; false where nothing was drawn.
bool clSurface(out vec3 pos, out vec3 normal, out vec3 albedo) {
    ivec2 px = ivec2(gl_FragCoord.xy);
    vec4 color = texelFetch(VeilDynamicAlbedoSampler, px, 0);
    if (color.a == 0.0) {
        return false;
    }
    float depth = texelFetch(DiffuseDepthSampler, px, 0).r;
    vec2 uv = gl_FragCoord.xy / vec2(textureSize(DiffuseDepthSampler, 0));
    vec4 view = VeilCamera.IProjMat * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    pos = (VeilCamera.IViewMat * vec4(view.xyz / view.w, 1.0)).xyz + VeilCamera.CameraPosition;
    normal = normalize((VeilCamera.IViewMat * vec4(texelFetch(VeilDynamicNormalSampler, px, 0).xyz, 0.0)).xyz);
    albedo = color.rgb;
    return true;
}

// Walks the unit cells strictly between the cells of a and b (grid coordinates); true at the first solid one.
bool clBlocked(vec3 a, vec3 b, int grid) {
    vec3 d = b - a;
    ivec3 cell = ivec3(floor(a));
    ivec3 last = ivec3(floor(b));
    ivec3 stp = ivec3(sign(d));
    vec3 delta = vec3(1e30);
    vec3 next = vec3(1e30);
    for (int k = 0; k < 3; k++) {
        if (stp[k] != 0) {
            delta[k] = 1.0 / abs(d[k]);
            next[k] = ((stp[k] > 0 ? floor(a[k]) + 1.0 : floor(a[k])) - a[k]) / d[k];
        }
    }
    for (int i = 0; i < 128; i++) {
        float t = min(next.x, min(next.y, next.z));
        if (t >= 1.0) {
            return false;
        }
        if (t == next.x) {
            cell.x += stp.x;
            next.x += delta.x;
        } else if (t == next.y) {
            cell.y += stp.y;
            next.y += delta.y;
        } else {
            cell.z += stp.z;
            next.z += delta.z;
        }
        if (cell == last) {
            return false;
        }
        if (clSolid(cell, grid)) {
            return true;
        }
    }
    return false;
}

// Lambert with Minecraft's ambient floor, fading to zero at the radius.
vec4 clShade(vec3 pos, vec3 normal, vec3 albedo) {
    vec3 offset = lightPos - pos;
    float dist = length(offset);
    float falloff = 1.0 - clamp(dist / lightRadius, 0.0, 1.0);
    float diffuse = max(dot(normal, offset / max(dist, 1e-4)), 0.0);
    diffuse = (diffuse + 0.4) / 1.4;
    return vec4(albedo * lightColor * diffuse * falloff * falloff, 1.0);
}
