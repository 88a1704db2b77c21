/**
 * A named rectangle (tile) of an animation frame, in sprite anchor coordinates.
 */
public final class Frame
{
    int x;

    int y;

    int width;

    int height;

    int tileId;

    Frame(int x, int y, int width, int height, int tileId)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.tileId = tileId;
    }
}
