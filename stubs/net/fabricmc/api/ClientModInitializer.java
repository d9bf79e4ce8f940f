// Stand-in for the Fabric loader's ClientModInitializer: the client entrypoint the host calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
