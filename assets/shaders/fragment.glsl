// Copies the offscreen frame and draws the Deathray beams: beam i starts at u_points[i] (screen
// space, 0 to 1, y up) and covers the pixels whose direction from there lies within
// u_angle_tolerance of u_angles[i]. An angle of 0 marks a free slot.
#ifdef GL_ES
precision mediump float;
#endif

varying vec4 v_color;
varying vec2 v_texCoords;
varying vec2 v_screen;

uniform sampler2D u_texture;
uniform vec2 u_points[10];
uniform float u_angles[10];
uniform float u_angle_tolerance;
uniform float u_time;

const float PI = 3.14159265;

void main() {
    vec4 color = texture2D(u_texture, v_texCoords);
    for (int i = 0; i < 10; i++) {
        if (u_angles[i] != 0.0) {
            vec2 dir = v_screen - u_points[i];
            float diff = abs(mod(atan(dir.y, dir.x) - u_angles[i] + PI, 2.0 * PI) - PI);
            if (diff < u_angle_tolerance) {
                float core = 1.0 - diff / u_angle_tolerance;
                float flicker = 0.75 + 0.25 * sin(u_time * 40.0 + length(dir) * 60.0);
                color.rgb = mix(color.rgb, vec3(0.8, 0.3, 1.0), core * flicker);
            }
        }
    }
    gl_FragColor = vec4(color.rgb, 1.0);
}
