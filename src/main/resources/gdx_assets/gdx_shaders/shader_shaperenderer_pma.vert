attribute vec4 a_position;
attribute vec4 a_color;
uniform mat4 u_projModelView;
varying vec4 v_color;

void main() {
    v_color = a_color;
    gl_Position = u_projModelView * a_position;
}
