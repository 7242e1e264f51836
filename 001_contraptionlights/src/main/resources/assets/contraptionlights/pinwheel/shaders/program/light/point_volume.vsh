#include veil:camera

// Vertex 0 is the unit inverted cube; 1-3 are the per-instance light (SubLevelPointLightData / WorldLightData).
layout(location = 0) in vec3 Position;
layout(location = 1) in vec3 LightPos;
layout(location = 2) in vec3 LightColor;
layout(location = 3) in float LightRadius;

flat out vec3 lightPos;
flat out vec3 lightColor;
flat out float lightRadius;

void main() {
    vec3 pos = LightPos + Position * LightRadius - VeilCamera.CameraPosition;
    gl_Position = VeilCamera.ProjMat * VeilCamera.ViewMat * vec4(pos, 1.0);
    lightPos = LightPos;
    lightColor = LightColor;
    lightRadius = LightRadius;
}
