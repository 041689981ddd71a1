/**
 * Tests compare against these entries by index, so order matters.
 */
public final class TextTables {

    /**
     * In the order updateMainMenu acts on them.
     */
    public static final String[] mainMenu = {"新游戏", "继续游戏", "更多游戏", "帮助", "关于", "退出"};

    /**
     * 0 back into the game, 1 help, 2 back to the main menu.
     */
    public static final String[] optionItems = {"返回游戏", "帮助", "返回主菜单"};

    public static final String[] tips = {
            "双击方向键可以跑动，跑动中按攻击键发动跑动攻击。",
            "按0键发动技能攻击。",
            "1、3、7、9键可以向斜方向移动。",
            "游戏中按左软键调出菜单，可以存档并返回主菜单。"};
}
