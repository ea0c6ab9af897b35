// Stand-in for an obfuscated appcompat menu type (menu.MenuModel): a type only.
package menu;

public interface MenuModel {
}
