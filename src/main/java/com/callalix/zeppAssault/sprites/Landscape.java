/*
 * Loads the terrain model and the tree models into static state, then builds a landscape that
 * scatters trees on the terrain surface and draws them with frustum culling. loadLandscape must
 * run before the constructor, because the constructor reads the static terrain instance. The
 * constructor flattens the terrain mesh into world-space triangles, plants trees where vertical
 * rays hit those triangles, and stores a bounding box for each tree. Each render call recomputes
 * tree visibility only when the corner points of the frustum change.
 */
package com.callalix.zeppAssault.sprites;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.Frustum;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.callalix.zeppAssault.miscellaneous.Constants;

import java.util.ArrayList;
import java.util.Random;

public class Landscape {

	public static ModelInstance landscape;
	private BoundingBox[] hitBoxes;
	private boolean[] visible;

	/**
	 * Templates loaded once from the tree folders; each planted tree is a copy of one of them.
	 */
	public static final ArrayList<ModelInstance> originalTrees = new ArrayList<ModelInstance>();
	public final ArrayList<ModelInstance> currentTrees = new ArrayList<ModelInstance>();

	/**
	 * World-space triangle corners, stored as three consecutive entries per triangle.
	 */
	private ArrayList<Vector3> vertices = new ArrayList<Vector3>();

	public static Random random = new Random();

	public static void loadLandscape(AssetManager manager) {

		manager.load("landscapes/environment01.g3db", Model.class);
		manager.finishLoading();

		Model mod = manager.get("landscapes/environment01.g3db", Model.class);

		for (Material mat : mod.materials) {

			mat.remove(ColorAttribute.Emissive);
			mat.remove(ColorAttribute.Specular);
			mat.remove(ColorAttribute.Reflection);
			mat.remove(TextureAttribute.Ambient);
			mat.remove(TextureAttribute.Emissive);
			mat.remove(TextureAttribute.Specular);
			mat.remove(TextureAttribute.Reflection);
		}

		landscape = new ModelInstance(mod);
		landscape.transform.rotate(Vector3.Y, 90f);

		loadTrees(manager);

	}


	public static ModelInstance getRandomTree() {
		// If the template list is empty, nextInt throws IllegalArgumentException.
		ModelInstance tree = originalTrees.get(random.nextInt(originalTrees.size())).copy();

		int angle = random.nextInt(185);
		tree.transform.rotate(Vector3.Y, angle);

		tree.materials.forEach(mat -> {
			mat.remove(ColorAttribute.Emissive);
			mat.remove(ColorAttribute.Specular);
			mat.remove(ColorAttribute.Reflection);
			mat.remove(TextureAttribute.Ambient);
			mat.remove(TextureAttribute.Emissive);
			mat.remove(TextureAttribute.Specular);
			mat.remove(TextureAttribute.Reflection);
		});

		return tree;
	}

	public static ModelInstance getRandomTree(Vector3 position) {
		ModelInstance tree = getRandomTree();

		float gaussian = (float) random.nextGaussian();
		// The scale is never below 1: a Gaussian of 1 gives 1.1 and a Gaussian of 2 gives 1.4.
		float scaling = gaussian*gaussian*0.1f + 1;
		// setToTranslation resets the matrix, which discards the rotation from getRandomTree
		// before the new scale and rotation are applied.
		tree.transform.setToTranslation(position);
		tree.transform.scale(scaling, scaling, scaling);
		tree.transform.rotate(Vector3.Y, random.nextInt(185));

		return tree;
	}

	private static void loadTrees(AssetManager manager) {

		FileHandle[] treeFolders = Gdx.files.internal("landscapes/trees").list();

		for(int i=0; i<treeFolders.length; i++) {
			// Each folder holds a model named after the folder, such as landscapes/trees/X/X.g3db,
			// and all of them are queued before a single finishLoading.
			manager.load("landscapes/trees/" + treeFolders[i].name() + "/" + treeFolders[i].name() + ".g3db", Model.class);
		}

		manager.finishLoading();

		for(int i=0; i<treeFolders.length; i++) {
			Model mod = manager.get("landscapes/trees/" + treeFolders[i].name() + "/" + treeFolders[i].name() + ".g3db", Model.class);

			for(Material mat : mod.materials) {
				mat.remove(ColorAttribute.Emissive);
				mat.remove(TextureAttribute.Specular);
				mat.remove(TextureAttribute.Reflection);
				mat.remove(FloatAttribute.Shininess);
			}

			ModelInstance inst = new ModelInstance(mod);
			originalTrees.add(inst);
		}

	}


	public Landscape() {
		// setToTranslation resets the shared static transform, so the 90 degree turn does not add
		// up across constructions.
		landscape.transform.setToTranslation(0, 0, 0);
		landscape.transform.rotate(Vector3.Y, 90f);
		calcVertices();

		plantSomeTrees();
	}

	// collects the world-space triangle vertices of the landscape mesh
	private void calcVertices() {
		landscape.calculateTransforms();
		Renderable renderable = new Renderable();
		Mesh mesh = landscape.getRenderable(renderable).meshPart.mesh;

		// The vertex size is in bytes, so dividing by 4 gives the floats per vertex; the first
		// three floats are read as the position.
		int stride = mesh.getVertexSize() / 4;
		float[] vertices = new float[mesh.getNumVertices() * stride];
		int numIndices = mesh.getNumIndices();
		short[] indices = new short[numIndices];
		mesh.getVertices(vertices);
		mesh.getIndices(indices);
		for (int i = 0; i < numIndices; i++) {
			// Every index is expanded, so a shared vertex is repeated once for each triangle that
			// uses it.
			int index = indices[i] * stride;
			Vector3 vector3 = new Vector3(vertices[index], vertices[index + 1], vertices[index + 2]);
			vector3.set(vector3.prj(renderable.worldTransform));
			this.vertices.add(vector3);
		}

	}

	private void plantSomeTrees() {

		Vector3 bottomPoint = new Vector3(0, 10, 0);

		Vector3 position = new Vector3();

		Ray bottomRay = new Ray(position, bottomPoint.cpy());

		for(int i=0; i<50; i++) {

			// Candidate x runs from −130 to −10 and z from −160 to 150, starting below the terrain
			// at y −5.
			position.set(	-10f - random.nextFloat()*120f,
					-5,
					150f - random.nextFloat()* 310f);


			for(int j=0; j<=vertices.size()-3; j+=3) {
				bottomRay.origin.set(position.cpy());
				bottomRay.direction.set(bottomPoint.cpy());

				// The ray points straight up. On a hit, the intersection overwrites position so
				// the tree sits on the surface, and a candidate that hits no triangle plants
				// nothing.
				if(Intersector.intersectRayTriangle(bottomRay, vertices.get(j), vertices.get(j+1), vertices.get(j+2), position)) {
					currentTrees.add(Landscape.getRandomTree(position));
					break;
				}
			}
		}

		for(int i=0; i<20; i++) {

			// A second band of 20 candidates spans x from −10 to 100 and z from 20 to 270 units
			// before the EIGHTY_EIGHT_SPAWN z.
			position.set(	-10f + random.nextFloat()*110f,
					-5,
					Constants.Spawn.EIGHTY_EIGHT_SPAWN.z - 20 - random.nextFloat()* 250f);


			for(int j=0; j<=vertices.size()-3; j+=3) {
				bottomRay.origin.set(position.cpy());
				bottomRay.direction.set(bottomPoint.cpy());

				if(Intersector.intersectRayTriangle(bottomRay, vertices.get(j), vertices.get(j+1), vertices.get(j+2), position)) {
					currentTrees.add(Landscape.getRandomTree(position));
					break;
				}
			}
		}

		// The hit boxes and visibility flags share indices with currentTrees, which holds at most
		// 70 trees.
		hitBoxes = new BoundingBox[currentTrees.size()];
		visible = new boolean[currentTrees.size()];

		for(int i=0; i<hitBoxes.length; i++) {
			hitBoxes[i] =  currentTrees.get(i).calculateBoundingBox(new BoundingBox());
			// The tree's transform moves its local box into world space.
			hitBoxes[i].mul(currentTrees.get(i).transform);
		}

	}


	private void updateVisible(Frustum frustum) {
		for(int i=0; i<visible.length; i++) {
			visible[i] = frustum.boundsInFrustum(hitBoxes[i]);
		}
	}

	private Frustum oldFrustum = null;
	// recomputes tree visibility only when the frustum has changed
	private void updateFrustum(Frustum frustum) {
		if(oldFrustum==null) {
			// An empty frustum, not the caller's, which is updated in place; the next call finds
			// it differs and copies the caller's points.
			oldFrustum = new Frustum();
			updateVisible(frustum);
			return;
		}

		boolean equals = true;
		// Compares the corner points of the two frustums; any difference triggers a visibility
		// pass and a fresh copy.
		for(int i=0; i<frustum.planePoints.length; i++) {
			if(!frustum.planePoints[i].equals(oldFrustum.planePoints[i])) {
				equals = false;
				break;
			}
		}

		if(!equals) {
			updateVisible(frustum);
			oldFrustum = new Frustum();
			for(int i=0; i<frustum.planePoints.length; i++) {
				oldFrustum.planePoints[i] = frustum.planePoints[i].cpy();
			}
		}

	}

	public void render(ModelBatch batch, Environment environment, Frustum frustum) {
		updateFrustum(frustum);
		batch.render(landscape, environment);

		for(int i=0; i<currentTrees.size(); i++) {
			if(visible[i]) {
				batch.render(currentTrees.get(i), environment);
			}
		}
	}


	public void render(ModelBatch batch, Environment environment, Frustum frustum, Shader shader) {
		updateFrustum(frustum);


		// Only the landscape's first renderable goes to the shader, while each tree submits one
		// renderable per node.
		shader.render(landscape.getRenderable(new Renderable()));

		for(int i=0; i<currentTrees.size(); i++) {
			if(visible[i]) {
				final ModelInstance modi = currentTrees.get(i);
				modi.nodes.forEach(node -> {
					Renderable r = modi.getRenderable(new Renderable(), node);
					shader.render(r);
				});
			}
		}

	}

}
