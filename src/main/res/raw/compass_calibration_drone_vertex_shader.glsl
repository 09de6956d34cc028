#version 300 es
in vec3 vertexWorldPosition;
in vec3 vertexNormal;
uniform vec3 cameraPosition;
uniform float tanHalfHFov;
uniform float tanHalfVFov;
uniform mat3 cameraRotation;
uniform mat3 objectRotation;
out vec3 normal;
void main() {
    // Camera axes: x right, y forward (depth), z up. cameraRotation turns camera axes into world
    // axes, so its transpose turns world offsets into camera axes.
    vec3 world = objectRotation * vertexWorldPosition;
    vec3 c = transpose(cameraRotation) * (world - cameraPosition);
    normal = objectRotation * vertexNormal;
    gl_Position = vec4(c.x / tanHalfHFov, c.z / tanHalfVFov, c.y * 0.01, c.y);
}
