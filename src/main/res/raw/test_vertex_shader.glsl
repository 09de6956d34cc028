attribute vec2 position;
attribute vec2 texCoord;
uniform float deltaZ;
varying vec2 vTexCoord;
void main() {
    vTexCoord = texCoord;
    gl_Position = vec4(position, -deltaZ, 1.0);
}
