/**
 * Plain holder for four edges, horizontal and vertical padding, and spacing.
 */
public final class Layout
{
    int left;

    int top;

    int right;

    int bottom;

    int padX;

    int padY;

    int spacing;
}
