#ifdef GL_ES
precision mediump float;
#endif
// Placeholder: draws the premultiplied-alpha texture tinted by the vertex colour, without the
// colour replacement of the original shader.
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

void main() {
    vec4 texel = texture2D(u_texture, v_texCoords);
    gl_FragColor = vec4(v_color.rgb * v_color.a, v_color.a) * texel;
}
