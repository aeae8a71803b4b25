#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec4 u_outlineColor;

// the glyph drawn in the outline colour
void main() {
    gl_FragColor = vec4(u_outlineColor.rgb, u_outlineColor.a * v_color.a * texture2D(u_texture, v_texCoords).a);
}
