/*
 * Builds a paged link menu from resource ids. For each index it reads a text, image, title and
 * icon through MainCanvas, keeps only the non-null entries, and lays out one ItemList for each
 * kept entry plus two single-item lists that share one title. Results live in static fields, so
 * each buildMenu call replaces the previous menu. run opens pendingUrl through AppHost and sets
 * selectedIndex to -1 when that call returns false.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable
{
    public static void buildMenu(int[] textIds, int[] imageIds, int[] titleIds, int[] iconIds, String[] entries, int reserved1, int reserved2)
    {
        // The four id arrays are indexed by the same i as entries in the second loop, so each must
        // be at least entries.length long.
        String texts[] = new String[textIds.length], titles[] = new String[textIds.length];
        Image images[] = new Image[textIds.length], icons[] = new Image[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            texts[i] = MainCanvas.readString(textIds[i]);
            images[i] = MainCanvas.loadImage(imageIds[i]);
            titles[i] = MainCanvas.readString(titleIds[i]);
            icons[i] = MainCanvas.loadImage(iconIds[i]);
        }

        MenuBuilder.links = entries;
        MenuBuilder.nonNullCount = 0;
        // An empty entries array leaves nonNullCount at 0, giving empty links and menuItems while
        // the two buttons are still built.
        for (int i = 0; i < MenuBuilder.links.length; i++)
            if (MenuBuilder.links[i] != null) MenuBuilder.nonNullCount++;

        // This is the same code each menu item gets as its first soft key below.
        MenuBuilder.linkCommand = 34;

        // Room for the left/right arrows when there is more than one page
        int padding = 0;
        // A single item needs no arrows, so the arrow images stay unloaded and padding stays 0.
        if (MenuBuilder.nonNullCount > 1) {
            MenuBuilder.leftArrowImage = MainCanvas.loadImage(65550);
            MenuBuilder.rightArrowImage = MainCanvas.loadImage(65551);
            padding = MenuBuilder.leftArrowImage.getWidth() + MenuBuilder.rightArrowImage.getWidth() + 10;
        }

        // links is replaced by a compacted copy, so validCount below maps each kept entry to its
        // position here, not to its index in entries.
        MenuBuilder.links = new String[MenuBuilder.nonNullCount];
        MenuBuilder.menuItems = new ItemList[MenuBuilder.nonNullCount];

        int validCount = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                MenuBuilder.links[validCount] = entries[i];

                // init gets 1 only when this entry has an icon, matching the extra icon item set
                // below.
                int iconFlag = 0;
                if (icons[i] != null) {
                    iconFlag = 1;
                }
                String text = null;
                if (titles[i] != null)
                    text = titles[i] + MainCanvas.getSoftKeyLabel(2);

                ItemList item;
                (item = new ItemList()).init(1, 2, iconFlag);
                item.setTitle(texts[i], images[i], 1);
                // With an icon, slot 0 holds the icon and slot 1 the title text; without one, the
                // text takes slot 0.
                if (icons[i] != null) {
                    item.setItem(0, 1, null, new Image[] { icons[i] }, 0);
                    item.setItem(1, 1, text, null, 0);
                } else {
                    item.setItem(0, 1, text, null, 0);
                }
                item.softKeyCodes[0] = 34;
                item.softKeyCodes[1] = 5;
                // Items are laid out narrower by the arrow padding: arrows 12 wide each give
                // padding 34, so a 240-wide canvas lays out at 206.
                int containerW = MainCanvas.getCanvasWidth() - padding;
                item.layout(containerW, MainCanvas.getCanvasHeight(), false);
                MenuBuilder.menuItems[validCount++] = item;
            }
        }

        // Both buttons use this string as their title and differ only in item text, strings 180
        // and 181.
        String softKey1 = MainCanvas.readString(50);

        (firstButton = new ItemList()).init(1, 1, 0);
        firstButton.setTitle(softKey1, null, 1);
        firstButton.setItem(0, 1, MainCanvas.readString(180), null, 0);
        firstButton.softKeyCodes[0] = 1;
        firstButton.layout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), false);
        (secondButton = new ItemList()).init(1, 1, 0);
        secondButton.setTitle(softKey1, null, 1);
        secondButton.setItem(0, 1, MainCanvas.readString(181), null, 0);
        secondButton.softKeyCodes[0] = 1;
        secondButton.layout(MainCanvas.getCanvasWidth(), MainCanvas.getCanvasHeight(), false);
    }

    public final void run()
    {
        // selectedIndex -1 records that the URL could not be opened.
        if (!AppHost.openUrl(MenuBuilder.pendingUrl))
            MenuBuilder.selectedIndex = -1;
    }

    static ItemList activeMenu;
    static int linkCommand;
    static ItemList[] menuItems;
    static String pendingUrl;
    static int lastIndex;
    static Image rightArrowImage;
    static int returnPage;
    static Image leftArrowImage;
    public static int arrowTimer;
    /**
     * Compacted to nonNullCount entries and index-aligned with menuItems, so links[k] belongs to
     * menuItems[k].
     */
    static String[] links;
    static ItemList secondButton;
    static ItemList firstButton;
    static int selectedIndex;
    static int[][] resourceIds;
    static int nonNullCount;
}
