// Stand-in for an obfuscated appcompat menu callback (menu.MenuCallback) that PriceFeedVerifier implements.
package menu;

public interface MenuCallback {
    void onCloseMenu(MenuModel menu, boolean allMenusClosing);

    boolean onOpenSubMenu(MenuModel menu);
}
