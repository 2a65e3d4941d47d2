/*
 * Callback class whose OnResize hook takes an id plus new and old sizes and does nothing.
 */
package se.selvalor.melodikrysset;

public class OnResizeListener {
	
	public void OnResize(int id, int xNew, int yNew, int xOld, int yOld) {
	}

}
