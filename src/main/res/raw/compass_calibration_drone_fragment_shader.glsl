#version 300 es
precision mediump float;
in vec3 normal;
out vec4 fragColor;
void main() {
    float light = 0.4 + 0.6 * abs(normalize(normal).z);
    fragColor = vec4(vec3(0.85, 0.85, 0.9) * light, 1.0);
}
