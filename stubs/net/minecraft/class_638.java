// Stand-in for the game class net.minecraft.class_638 (client world): the client's view of the shared world state; sounds are recorded, not played.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638(class_1937.StubState state) {
        super(state);
    }

    @Override
    public boolean method_8608() { return true; }

    // The client sees its own player object, not the server's twin of it.
    @Override
    boolean stubSees(class_1297 e) {
        return super.stubSees(e) && !(e instanceof class_3222 p && p.stubTwin != null);
    }

    public Iterable<class_1297> method_18112() { return stubEntities(); }

    public void method_53875(class_1297 entity) {
        if (stub.entities.get(entity.method_5628()) == entity) throw new IllegalStateException("Entity already tracked: " + entity);
        method_8649(entity);
    }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
            float volume, float pitch) {
        stubSound(sound);
    }

    public void method_47967(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
            float volume, float pitch, long seed) {
        stubSound(sound);
    }

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        stubSound(sound);
    }

    // Block-breaking progress is only drawn as cracks; nothing to keep without rendering.
    public void method_8517(int entityId, class_2338 pos, int progress) {
    }
}
