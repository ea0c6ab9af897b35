package app.core;

//卡战备候选轮播：kind 0 上一个，kind 1 下一个
public final class CounterTask implements Runnable {
    public final RecipeState owner;
    public final CandidateList group;
    public final int index;
    public final int kind;

    public CounterTask(RecipeState owner, CandidateList group, int index, int kind) {
        this.owner = owner;
        this.group = group;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The position is stored per group name; renderBudgetRecipes clamps it to the list.
        owner.candidateIndex.put(group.name, kind == 0 ? index - 1 : index + 1);
        owner.renderBudgetRecipes();
    }
}
