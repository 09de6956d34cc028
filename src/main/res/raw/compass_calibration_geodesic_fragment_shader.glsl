#version 300 es
precision mediump float;
in vec3 normal;
out vec4 fragColor;
void main() {
    // Cells still to be covered, shaded by facing so neighbouring cells stay apart
    float light = 0.5 + 0.5 * abs(normalize(normal).y);
    fragColor = vec4(1.0, 0.55, 0.0, 0.8) * vec4(vec3(light), 1.0);
}
