/*
 * Acts as the libGDX game entry point and as a static hub read by the rest of the game: the shared
 * SpriteBatch and landscape, caches of zeppelin containers and models, the player's money and
 * level, and the localized strings. create fills every cache, initialises upgrades and strings,
 * then pushes the menu state. render, pause/resume and the back-button handler delegate to
 * StateManager. Money and level are persisted through Upgrades, while ads, settings and exit go
 * through the AndroidInterface passed to the constructor.
 */
package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.particles.batches.PointSpriteParticleBatch;
import com.callalix.zeppAssault.miscellaneous.Effects.AnimationProvider;
import com.callalix.zeppAssault.miscellaneous.pools.PoolableObject;
import com.callalix.zeppAssault.sprites.Aircraft;
import com.callalix.zeppAssault.sprites.AntiAir;
import com.callalix.zeppAssault.sprites.Bomb;
import com.callalix.zeppAssault.sprites.EightyEight;
import com.callalix.zeppAssault.sprites.Landscape;
import com.callalix.zeppAssault.sprites.Missile;
import com.callalix.zeppAssault.sprites.Shell;
import com.callalix.zeppAssault.sprites.Zeppelin;
import com.callalix.zeppAssault.states.MenuState;
import com.callalix.zeppAssault.states.PlayState;
import com.callalix.zeppAssault.states.StateManager;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZeppAssault extends Game {
    /**
     * Set by the constructor. gameWon, gameLost and the back handler call it without a null check.
     */
    public static AndroidInterface android;

    public static SpriteBatch batch;

    public static Landscape landscape;
    public static PointSpriteParticleBatch pointSpriteBatch;
    public static String strCost, strMoney, strLives;

    /**
     * Lines of the language file in order; a line's index is the id passed to getString.
     */
    private static final ArrayList<String> strings = new ArrayList<>();

    private StateManager stateManager;

    /**
     * Raw synchronized maps filled by the loaders. The getters return them under typed signatures,
     * so each loader has to store values of the declared type.
     */
    private static Map zeppelinContainers = Collections.synchronizedMap(new HashMap());
    private static Map shellModels = Collections.synchronizedMap(new HashMap());
    private static Map flakModels = Collections.synchronizedMap(new HashMap());
    private static Map missilesModels = Collections.synchronizedMap(new HashMap());
    private static Map bombModels = Collections.synchronizedMap(new HashMap());
    private static Map aircraftModels = Collections.synchronizedMap(new HashMap());

    /**
     * Single shared instance built at the end of loadFlaks and reset by getEightyEight, so it is
     * null until loadFlaks has run.
     */
    private static EightyEight eightyEight;

    /**
     * Saved through Upgrades on a win or loss; setLevel only changes the field.
     */
    private static int level = 0;

    public ZeppAssault(AndroidInterface androidInterface) {
        ZeppAssault.android = androidInterface;
    }

    private static int money = 0;

    private static boolean isStringsLoaded = false;

    public static int getMoney() {
        return money;
    }

    /**
     * Every money change saves the new total through Upgrades immediately.
     */
    public static void setMoney(int m) {
        money = m;
        Upgrades.saveMoney(money);
    }

    public static void addMoney(int m) {
        money += m;
        Upgrades.saveMoney(money);
    }

    public static void subMoney(int m) {
        money -= m;
        Upgrades.saveMoney(money);
    }

    /**
     * An empty map triggers a full load with a new AssetManager, and later calls return the same
     * map without reloading; the other model getters work the same way.
     */
    public static Map<String, ZepContainer> getZeppelinContainers() {
        if (zeppelinContainers.isEmpty()) loadZeppelins(new AssetManager(new InternalFileHandleResolver()));
        return zeppelinContainers;
    }

    public static Map<String, Model> getShellModels() {
        if (shellModels.isEmpty()) loadShells(new AssetManager(new InternalFileHandleResolver()));
        return shellModels;
    }

    public static Map<String, Model> getFlakModels() {
        if (flakModels.isEmpty()) loadFlaks(new AssetManager(new InternalFileHandleResolver()));
        return flakModels;
    }

    public static Map<String, Model> getMissiles() {
        if (missilesModels.isEmpty()) loadMissiles(new AssetManager(new InternalFileHandleResolver()));
        return missilesModels;
    }

    public static Map<String, Model> getBombModels() {
        if (bombModels.isEmpty()) loadBombs(new AssetManager(new InternalFileHandleResolver()));
        return bombModels;
    }

    public static Map<String, Model> getAircraftModels() {
        if (aircraftModels.isEmpty()) loadAircraft(new AssetManager(new InternalFileHandleResolver()));
        return aircraftModels;
    }

    private static void loadAircraft(AssetManager manager) {
        Aircraft.Companion.loadAircraft(aircraftModels, manager, Aircraft.AircraftType.Fokker_Dr_I);
    }

    private static void loadZepp(AssetManager manager, String type, ZepContainer.ZepStrength strength) {
        // The key joins the type folder name and the strength's enum name with no separator.
        // ZepLoader.load runs before putIfAbsent, so an existing key is still read from disk, but
        // the first container stays.
        zeppelinContainers.putIfAbsent(type + strength.name(), ZepLoader.load(manager, type, strength));
    }

    /**
     * Each subfolder of models/zeppelins is a type, and each subfolder of a type names a strength
     * resolved by ZepStrength.getFromFolder. One container is loaded per type and strength pair.
     */
    public static void loadZeppelins(AssetManager manager) {

        for (FileHandle f : Gdx.files.internal("models/zeppelins").list()) {
            String type = f.name();
            for (FileHandle f2 : Gdx.files.internal("models/zeppelins"+"/"+type).list()) {
                loadZepp(manager, type, ZepContainer.ZepStrength.getFromFolder(f2.name()));
            }
        }
    }

    public static void loadShells(AssetManager manager) {
        shellModels.putIfAbsent(Shell.ShellType.EightEight.name, Shell.loadShell(manager, Shell.ShellType.EightEight));
    }

    public static void loadMissiles(AssetManager manager) {
        missilesModels.putIfAbsent(Missile.MissileType.Feuerlilie.name, Missile.loadMissile(manager, Missile.MissileType.Feuerlilie));
    }

    public static void loadFlaks(AssetManager manager) {
        AntiAir.loadFlak(flakModels, manager, AntiAir.AntiAirType.EightyEight);
        AntiAir.loadFlak(flakModels, manager, AntiAir.AntiAirType.Ostwind);
        AntiAir.loadFlak(flakModels, manager, AntiAir.AntiAirType.Feuerlilie);
        AntiAir.loadFlak(flakModels, manager, AntiAir.AntiAirType.EightyEightSdKfz);
        AntiAir.loadFlak(flakModels, manager, AntiAir.AntiAirType.DeathRay);
        // Waits for the queued flak assets before the shared EightyEight is built.
        manager.finishLoading();
        eightyEight = new EightyEight(null);
    }

    private static void loadBombs(AssetManager manager) {
        // Unlike the other loaders this uses put, so a repeated call replaces the entries.
        bombModels.put("bomb", Bomb.loadBomb(manager, "bomb"));
        bombModels.put("hs293", Bomb.loadBomb(manager, "hs293"));
        manager.finishLoading();
    }

    /**
     * Advances and saves the level, then pays 2 money when at least 5 ships are left and 1
     * otherwise, e.g. shipsLeft 4 pays 1.
     */
    public static void gameWon(int shipsLeft) {
        level++;
        Upgrades.saveLevel(level);
        if (shipsLeft >= 5)
            ZeppAssault.addMoney(2);
        else
            ZeppAssault.addMoney(1);
        android.displayAd();
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int lvl) {
        level = lvl;
    }

    /**
     * Lowers the level by one without going below zero (0 stays 0), then saves it.
     */
    public static void gameLost() {
        level--;
        if (level < 0) level = 0;
        Upgrades.saveLevel(level);
        android.displayAd();
    }

    /**
     * The flag is set before reading, so a failed read is never retried and leaves the list partly
     * or fully empty.
     */
    private static void loadStrings() {
        if (isStringsLoaded) return;
        isStringsLoaded = true;
        FileHandle fileH = null;
        try {
            // Reads language/<getLanguage()>.lan; a missing file or any exception during the
            // lookup falls back to English.lan.
            fileH = Gdx.files.internal("language/" + android.getLanguage() + ".lan");
            if (!fileH.exists()) {
                fileH = Gdx.files.internal("language/English.lan");
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileH = Gdx.files.internal("language/English.lan");
        }
        try (BufferedReader file = new BufferedReader(fileH.reader())) {
            String line;
            while ((line = file.readLine()) != null) {
                strings.add(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        strCost = getString(2) + getString(3);
        strMoney = getString(6) + getString(3);
        strLives = getString(7) + getString(3);
    }

    /**
     * Resets the single shared instance with the given provider and returns it, so every caller
     * gets the same object and a later call resets it for earlier callers too.
     */
    public static EightyEight getEightyEight(AnimationProvider animationProvider) {
        eightyEight.reset(animationProvider);
        return eightyEight;
    }

    /**
     * Ids other than the three fixed ones index straight into the list, so an id past the file's
     * length throws IndexOutOfBoundsException.
     */
    public static String getString(int line) {
        // indices 5, 14 and 15 map to fixed whitespace instead of language file lines
        switch (line) {
            // Placing default first does not change matching; the case labels below still take
            // precedence.
            default:
                return strings.get(line);
            case 5:
                return " ";
            case 14:
                return "\n";
            case 15:
                return "\t";
        }
    }

    @Override
    public void pause() {
        // stateManager is only set in create, so a pause or resume that arrives earlier is
        // ignored.
        if (stateManager != null) stateManager.pause();
    }

    @Override
    public void resume() {
        if (stateManager != null) stateManager.resume();
    }

    @Override
    public void create() {
        // Order matters: loadFlaks must run before any getEightyEight call, and every asset, the
        // upgrades and the strings are loaded before the menu state is pushed.
        batch = new SpriteBatch();
        stateManager = new StateManager();
        final AssetManager manager = new AssetManager(new InternalFileHandleResolver());

        Gdx.gl.glClearColor(0, 0, 1, 1);

        loadFlaks(manager);
        Landscape.loadLandscape(manager);
        landscape = new Landscape();
        loadShells(manager);
        loadZeppelins(manager);
        loadMissiles(manager);
        loadBombs(manager);
        Upgrades.initUpgrades();
        loadStrings();
        stateManager.push(new MenuState(stateManager));
    }

    @Override
    public void render() {

        // Only the color buffer is cleared, using the blue set in create.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);


        stateManager.update(Gdx.graphics.getDeltaTime());
        stateManager.render(batch);

    }

    /**
     * Returns true when the back event ends in exiting, or when no state exists, and false when
     * the game animates back to the menu instead. Leaving play counts the round as lost, loads and
     * shows an ad, and marks the state as ended before the camera transition.
     */
    public boolean onBackPressed() {
        if (!stateManager.hasStates()) return true;
        if (stateManager.peek() instanceof MenuState) {
            android.exitGame();
            return true;
        } else if (stateManager.peek() instanceof PlayState) {
            stateManager.gameLost();
            android.loadAd();
            android.displayAd();
            ((PlayState) stateManager.peek()).isGameEnded = true;
            stateManager.peek().transitionCamToMenu(stateManager::setMenuState);
        } else
            stateManager.peek().transitionCamToMenu(stateManager::setMenuState);
        return false;
    }

    /**
     * Ads pause and resume the game through the same state manager hooks as the app lifecycle.
     */
    public void onAdShow() {
        pause();
    }

    public void onAdClosed() {
        resume();
    }

    public void onAdFailedToShow() {

    }

    /**
     * Platform services the core game calls; settings are read and written through one overload
     * per value type.
     */
    public interface AndroidInterface {
        void exitGame();

        void loadAd();

        void displayAd();

        void showToast(String message, int duration);

        int getSetting(String name, int defaultValue);

        String getSetting(String name, String defaultValue);

        float getSetting(String name, float defaultValue);

        boolean getSetting(String name, boolean defaultValue);

        void setSetting(String name, int value);

        void setSetting(String name, String value);

        void setSetting(String name, float value);

        void setSetting(String name, boolean value);

        String getLanguage();
    }

    /**
     * Receives newly created zeppelins, pooled shells and missiles.
     */
    public interface ObjectUpdater {
        void addZeppelin(Zeppelin zeppelin);

        void addShell(PoolableObject<Shell> shell);

        void addMissile(Missile missile);
    }
}
