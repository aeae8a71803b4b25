#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

// opaque glyph; empty texels are dropped, so the glyph can be stamped as a mask
void main() {
    vec4 c = v_color * texture2D(u_texture, v_texCoords);
    if (c.a < 0.5) discard;
    gl_FragColor = vec4(c.rgb, 1.0);
}
