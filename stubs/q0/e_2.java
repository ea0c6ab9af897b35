// Stand-in for an obfuscated task completion listener (q0.e_2) that CraftingLookupTask implements.
package q0;

public interface e_2 {
    void onComplete(i_2 task);
}
