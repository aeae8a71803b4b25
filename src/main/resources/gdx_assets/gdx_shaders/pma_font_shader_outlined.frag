#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform vec4 u_outlineColor;

// the glyph drawn in the outline colour, premultiplied
void main() {
    gl_FragColor = vec4(u_outlineColor.rgb, u_outlineColor.a * v_color.a * texture2D(u_texture, v_texCoords).a);
    gl_FragColor.rgb *= gl_FragColor.a;
}
