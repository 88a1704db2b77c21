/*
 * Declares the calls a host makes on a drawable unit: entry, sizing, key events, per-frame update,
 * painting and finish.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void update();

    int getCount();

    void setSpeed(int step);

    void enterScreen(int screenId, int arg);

    void setSize(int width, int height);

    void paint(Graphics g);

    int getValue(int key);

    void setKeyState(int key, int type);

    void finish();
}
