/*
 * Holds one zeppelin variant's settings as plain public fields. The loader fills one prototype per
 * type and strength, and copy hands each spawned zeppelin its own instance. Only the model is
 * duplicated, while the gun instance and the strength stay shared by every copy of a prototype.
 */
package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.graphics.g3d.ModelInstance;

/**
 * The properties of one zeppelin type and strength, read by ZepLoader from its .prp file.
 */
public class ZepContainer {
    public String name;
    public ZepStrength strength;
    public ModelInstance model;
    public ModelInstance gun;
    public boolean canDropBombs;
    public boolean canDropHS293;
    public boolean canShoot;
    public int amountOfEngines;
    public int amountOfBombs;
    public int amountOfHS293;
    public int fromLvl;
    public float spawnChance;
    public float speed;
    public float startHealth;
    public float scale;
    public float gunDamage;
    public float gunReloadTime;

    /**
     * Each copy gets its own model instance, so zeppelins of one type move independently.
     */
    public ZepContainer copy() {
        ZepContainer c = new ZepContainer();
        c.name = name;
        c.strength = strength;
        // Copying the model keeps one zeppelin's transform changes away from the prototype and its
        // other copies; sharing it would move every zeppelin of the type as one.
        c.model = model.copy();
        // A reference assignment, so every copy points at the prototype's gun instance.
        c.gun = gun;
        c.canDropBombs = canDropBombs;
        c.canDropHS293 = canDropHS293;
        c.canShoot = canShoot;
        c.amountOfEngines = amountOfEngines;
        c.amountOfBombs = amountOfBombs;
        c.amountOfHS293 = amountOfHS293;
        c.fromLvl = fromLvl;
        c.spawnChance = spawnChance;
        c.speed = speed;
        c.startHealth = startHealth;
        c.scale = scale;
        c.gunDamage = gunDamage;
        c.gunReloadTime = gunReloadTime;
        return c;
    }

    /**
     * The strength folders under models/zeppelins/<type>/.
     */
    public enum ZepStrength {
        Normal("normal"),
        Strong("strong");

        public final String folderName;

        ZepStrength(String folderName) {
            this.folderName = folderName;
        }

        /**
         * Linear search over both constants with an exact, case-sensitive comparison: "strong"
         * gives Strong, while "Strong" or any other name throws IllegalArgumentException.
         */
        public static ZepStrength getFromFolder(String folderName) {
            for (ZepStrength strength : values()) {
                if (strength.folderName.equals(folderName)) return strength;
            }
            throw new IllegalArgumentException("Unknown zeppelin strength folder: " + folderName);
        }
    }
}
