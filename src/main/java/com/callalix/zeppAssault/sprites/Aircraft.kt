/*
 * Loads and draws a static aircraft built from two models, a body and a propeller. The companion
 * loads both models into a given map under the type's keys. Each Aircraft reads its models from
 * the map that ZeppAssault.getAircraftModels() returns, so that map must already hold them when
 * the Aircraft is built. Each Aircraft places its instances once at construction, and render draws
 * whichever instances exist.
 */
package com.callalix.zeppAssault.sprites

import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.math.Vector3
import com.callalix.zeppAssault.miscellaneous.ZeppAssault

class Aircraft(val position: Vector3 , val type : AircraftType) {
    enum class AircraftType(val humanReadableName: String, val machineReadableName: String){
        Fokker_Dr_I("Fokker Dr. i","fokker_dr_i");

        val bodyName = "body"
        val propName = "prop"
        /**
         * Keys join the two names with no separator, so Fokker_Dr_I stores its models under
         * fokker_dr_ibody and fokker_dr_iprop.
         */
        val bodyKey = "$machineReadableName$bodyName"
        val propellerKey = "$machineReadableName$propName"
    }
    companion object {
        fun loadAircraft(map: MutableMap<String, Model>, mngr : AssetManager, type: AircraftType){
            val pre = "models/aircraft/${type.machineReadableName}/"
            mngr.load("$pre${type.bodyName}.g3db", Model::class.java)
            mngr.load("$pre${type.propName}.g3db", Model::class.java)
            try{
                // finishLoading blocks until both queued files are loaded; any failure is printed
                // and swallowed, leaving the map without these keys.
                mngr.finishLoading()
                val body = mngr.get("$pre${type.bodyName}.g3db",Model::class.java)
                val prop = mngr.get("$pre${type.propName}.g3db",Model::class.java)
                // Emissive colour is removed from every material of both models before they are
                // stored.
                body.materials.forEach { it.remove(ColorAttribute.Emissive)}
                prop.materials.forEach { it.remove(ColorAttribute.Emissive)}
                map[type.bodyKey] = body
                map[type.propellerKey] = prop
            }
            catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * A missing key leaves the instance null; init and render then skip it without error.
     */
    private val body : ModelInstance? = ZeppAssault.getAircraftModels()[type.bodyKey]?.let { ModelInstance(it) }
    private val prop : ModelInstance? = ZeppAssault.getAircraftModels()[type.propellerKey]?.let { ModelInstance(it) }

    init {
        body?.let {
            // Transforms are set only here, so later changes to the position vector do not move
            // the models; both parts get the same 30-degree yaw about Y.
            it.transform.setToTranslation(position)
            it.transform.rotate(Vector3.Y, 30f)
        }
        prop?.let {
            it.transform.setToTranslation(position)
            it.transform.rotate(Vector3.Y, 30f)
        }
    }
    fun render(modelBatch: ModelBatch, environment: Environment?) {
        body?.let { modelBatch.render(it, environment) }
        prop?.let { modelBatch.render(it, environment) }
    }
    fun dispose() {
    }
}
