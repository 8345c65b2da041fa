/*
 * Builds a ZepContainer for one zeppelin type and strength by parsing a key=value properties file
 * at models/zeppelins/<type>/<strength folder>/<type>.prp, then loading the type's 3D model and,
 * when the file enables shooting, a gun model from the same folder. load runs readFile before
 * loadModel because canShoot decides whether the gun is loaded, and loadModel parses the same file
 * again before each model. A malformed or incomplete properties file ends in a RuntimeException,
 * and model loading blocks until the asset is ready.
 */
package com.callalix.zeppAssault.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;

import java.io.BufferedReader;
import java.io.IOException;

public class ZepLoader {
    /**
     * Returns a filled container whose main model file is named after type, e.g. type "X" loads
     * X.g3db from the strength folder.
     */
    public static ZepContainer load(AssetManager manager,String type, ZepContainer.ZepStrength zepStrength){
        ZepContainer zep = new ZepContainer();
        zep.name = type;
        zep.strength = zepStrength;
        final String folder = "models/zeppelins"+"/"+type+"/"+zepStrength.folderName+"/";
        readFile(zep,folder);

        zep.model=loadModel(manager,zep,type);
        // canShoot is only known after readFile has run, so the gun decision has to follow
        // parsing.
        if (zep.canShoot) {
            zep.gun = loadModel(manager,zep,"gun");
        }

        return zep;
    }
    /**
     * Parses the properties file into zep again, then loads <modelName>.g3db from that folder
     * through the AssetManager, which caches the Model by path, and wraps it in a new
     * ModelInstance.
     */
    private static ModelInstance loadModel(AssetManager manager, ZepContainer zep, String modelName){
        String folder = "models/zeppelins"+"/"+zep.name+"/"+zep.strength.folderName+"/";
        readFile(zep, folder);
        folder = folder + modelName + ".g3db";

        manager.load(folder,Model.class);
        // finishLoading blocks until every queued asset is loaded, so the get below finds the
        // model.
        manager.finishLoading();
        Model model = manager.get(folder,Model.class);
        // Removing the emissive attribute changes the cached Model itself, so it still holds for
        // any later get of the same path.
        for (Material m : model.materials) m.remove(ColorAttribute.Emissive);
        return new ModelInstance(model);
    }
    /**
     * Parses <folder><name>.prp line by line into zep and then validates the result. linCounter
     * counts the lines read and is the only position given in errors; after the loop it equals the
     * file's total line count, so a validation error reports the end of the file.
     */
    private static void readFile(ZepContainer zep, String folder){
        int linCounter=0;
        try (BufferedReader file = new BufferedReader(Gdx.files.internal(folder+zep.name+".prp").reader())) {
            String line;
            // -1 marks fromLvl and spawnChance as unread, and the checks after the loop reject
            // them if no line overwrote them.
            zep.fromLvl = -1;
            zep.spawnChance = -1;
            while((line = file.readLine()) != null) {
                // Semicolons are dropped and the line is split at '=', e.g. "speed=2.5;" gives
                // ["speed","2.5"]. split drops trailing empty strings, so "speed=" yields one
                // token and reaches the warning. Only the first two tokens are used.
                String[] tokens = line.replace(";","").split("=");

                if (tokens.length<2 || tokens[1].isEmpty()) System.err.println("Warning in .prp file "+zep.name+": \""+tokens[0]+"\" has no value associated to it");
                // A key without a value is skipped after the warning. Unknown keys match no case
                // and are silently ignored.
                else switch (tokens[0]) {
                    case "name":
                        if (!tokens[1].equals(zep.name))
                            throw new RuntimeException("Error in .prp file: Name \""+zep.name+"\" does not match the actual name \""+tokens[1]+"\"");
                        break;
                    case "canDropBombs":
                        // Any value containing "true" counts as true and anything else as false;
                        // canDropHS293 and canShoot are read the same way.
                        zep.canDropBombs=tokens[1].contains("true");
                        break;
                    case "canDropHS293":
                        zep.canDropHS293=tokens[1].contains("true");
                        break;
                    case "engines":
                        zep.amountOfEngines= Integer.parseInt(tokens[1]);
                        break;
                    case "speed":
                        zep.speed=Float.parseFloat(tokens[1]);
                        break;
                    case "health":
                        zep.startHealth=Float.parseFloat(tokens[1]);
                        break;
                    case "scale":
                        zep.scale=Float.parseFloat(tokens[1]);
                        break;
                    case "amountOfBombs":
                        if (tokens[1]!=null && !tokens[1].isEmpty()) zep.amountOfBombs = Integer.parseInt(tokens[1]);
                        break;
                    case "amountOfHS293":
                        if (tokens[1]!=null && !tokens[1].isEmpty()) zep.amountOfHS293 = Integer.parseInt(tokens[1]);
                        break;
                    case "fromLvl":
                        zep.fromLvl = Integer.parseInt(tokens[1]);
                        break;
                    case "spawnChance":
                        zep.spawnChance = Float.parseFloat(tokens[1]);
                        break;
                    case "canShoot":
                        zep.canShoot = tokens[1].contains("true");
                        break;
                    case "gunDamage":
                        zep.gunDamage = Float.parseFloat(tokens[1]);
                        break;
                    case "gunReloadTime":
                        zep.gunReloadTime = Float.parseFloat(tokens[1]);
                        break;
                }

                linCounter++;
            }
            // Validation runs after the whole file is read, so keys may appear in any order. A
            // zero speed or health, a bomb or HS293 flag with a zero count, a negative fromLvl or
            // a spawnChance at or below zero each abort loading.
            if (zep.name==null || zep.name.isEmpty()) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" name is not set near line "+linCounter);
            if (zep.speed==0) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" speed is not set near line "+linCounter);
            if (zep.startHealth==0) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" startHealth is not set near line "+linCounter);
            if (zep.canDropBombs && zep.amountOfBombs==0) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" can drop bombs but amountOfBombs is 0 near line "+linCounter);
            if (zep.canDropHS293 && zep.amountOfHS293==0) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" can drop bombs but amountOfHS293 is 0 near line "+linCounter);
            if (zep.fromLvl < 0) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" fromLvl not set near line "+linCounter);
            if (zep.spawnChance <= 0) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" spawnChance not set near line "+linCounter);
            // A gun damage or reload time other than zero is only accepted when canShoot is set.
            if (zep.gunDamage != 0 && !zep.canShoot) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" gunDamage not set near line "+linCounter+" bun canShoot is true");
            if (zep.gunReloadTime != 0 && !zep.canShoot) throw new RuntimeException("Error in .prp file: \""+folder+zep.name+".prp\" gunReloadTime not set near line "+linCounter +" bun canShoot is true");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new RuntimeException("Error in zeppelin properties file "+zep.name+" near line "+linCounter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
