// Stand-in for the game class net.minecraft.class_632 (client advancement handler): the advancement tree and a progress map per entry.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_632 {
    private final class_163 manager = new class_163();
    private final Map<class_8779, class_167> progress = new HashMap<>();

    public class_163 method_53814() {
        return manager;
    }

    public void stubProgress(class_8779 advancement, class_167 progress) {
        this.progress.put(advancement, progress);
    }
}
