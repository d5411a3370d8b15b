/*
 * Receives PictureService's result: one folder path or ERROR per requested identifier.
 */
package app.carmodel.download;

public interface PictureCallback {

	public void onResult(String[] paths);

}
