package com.callalix.zeppAssault;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.callalix.zeppAssault.desktop.DesktopPlatform;
import com.callalix.zeppAssault.miscellaneous.ZeppAssault;
import com.badlogic.gdx.math.Vector3;
import com.callalix.zeppAssault.sprites.Zeppelin;
import com.callalix.zeppAssault.states.PlayState;
import com.callalix.zeppAssault.states.State;
import com.callalix.zeppAssault.states.StateManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

/**
 * Runs the game on the headless backend: a Mockito GL20 that reports compiled shaders and
 * complete frame buffers, a 1920x1080 screen at 60 frames a second, touches through a mocked
 * Gdx.input and the Preferences in a temporary home folder. The working directory is assets/.
 */
public final class Harness {
    public static Input input;
    private static boolean started;

    private Harness() {
    }

    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            System.setProperty("user.home", Files.createTempDirectory("zepp-home").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // No language file exists for French, so the game falls back to English.lan.
        Locale.setDefault(Locale.FRENCH);
        new HeadlessApplication(new ApplicationAdapter() {
        });
        GL20 gl = mock(GL20.class, withSettings().stubOnly());
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        when(gl.glGenBuffer()).thenReturn(1);
        when(gl.glCheckFramebufferStatus(anyInt())).thenReturn(GL20.GL_FRAMEBUFFER_COMPLETE);
        doAnswer(inv -> ((IntBuffer) inv.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(inv -> ((IntBuffer) inv.getArgument(2)).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        doAnswer(inv -> ((IntBuffer) inv.getArgument(1)).put(0, 16)).when(gl).glGetIntegerv(eq(GL20.GL_MAX_TEXTURE_IMAGE_UNITS), any());
        Graphics graphics = mock(Graphics.class, withSettings().stubOnly());
        when(graphics.getWidth()).thenReturn(1920);
        when(graphics.getHeight()).thenReturn(1080);
        when(graphics.getBackBufferWidth()).thenReturn(1920);
        when(graphics.getBackBufferHeight()).thenReturn(1080);
        when(graphics.getDeltaTime()).thenReturn(1 / 60f);
        when(graphics.getGL20()).thenReturn(gl);
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = graphics;
        input = mock(Input.class, withSettings().stubOnly());
        Gdx.input = input;
    }

    /** The launcher's platform part, spied so that toasts, ads and exits can be verified. */
    public static DesktopPlatform platform;

    /** A game created as the launcher creates it, showing its menu. */
    public static ZeppAssault newGame() {
        start();
        platform = spy(new DesktopPlatform());
        ZeppAssault game = new ZeppAssault(platform);
        platform.game = game;
        game.create();
        return game;
    }

    public static StateManager stateManager(ZeppAssault game) {
        try {
            Field field = ZeppAssault.class.getDeclaredField("stateManager");
            field.setAccessible(true);
            return (StateManager) field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static State top(ZeppAssault game) {
        return stateManager(game).peek();
    }

    public static void frames(ZeppAssault game, int count) {
        for (int i = 0; i < count; i++) game.render();
    }

    /** One frame with a touch at screen coordinates (y down from the top), as Gdx.input reports it. */
    public static void touch(ZeppAssault game, int x, int y) {
        when(input.justTouched()).thenReturn(true);
        when(input.isTouched()).thenReturn(true);
        when(input.getX()).thenReturn(x);
        when(input.getY()).thenReturn(y);
        game.render();
        when(input.justTouched()).thenReturn(false);
        when(input.isTouched()).thenReturn(false);
    }

    /** Renders frames until the condition holds, failing after the bound. */
    public static void renderUntil(ZeppAssault game, int maxFrames, BooleanSupplier condition) {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) return;
            game.render();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in " + maxFrames + " frames");
    }

    /** Waits, without rendering, for work done on another thread. */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in " + millis + " ms");
            Thread.sleep(10);
        }
    }

    /** Touches Play in the menu and renders until the camera has flown in. */
    public static PlayState startBattle(ZeppAssault game) {
        touch(game, 600, 380);
        game.render();
        PlayState play = (PlayState) top(game);
        renderUntil(game, 200, () -> play.isCameraFinishedMoving);
        return play;
    }

    /** A zeppelin of the given type, held still at the given place, as the spawner adds it. */
    public static Zeppelin placeZeppelin(PlayState play, String key, float x, float y, float z) {
        Zeppelin zeppelin = Zeppelin.getZeppelin(ZeppAssault.getZeppelinContainers().get(key), play, play);
        zeppelin.model.transform.setToTranslation(x, y, z).rotate(Vector3.Y, 180f);
        zeppelin.calculateBoundingBox();
        zeppelin.speed.z = 0;
        play.addZeppelin(zeppelin);
        return zeppelin;
    }
}
