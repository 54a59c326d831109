package io.github.jalrovia.manas_cosmetics.client;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;

import java.util.List;

/** What the client knows of the server's cosmetics. */
public final class ClientCosmeticState {
    private static final ClientCosmeticState INSTANCE = new ClientCosmeticState();

    // Swapped whole, so the screens and the render thread never see a half-filled list.
    private volatile List<CosmeticDefinition> available = List.of();

    private ClientCosmeticState() {}

    public static ClientCosmeticState get() {
        return INSTANCE;
    }

    public List<CosmeticDefinition> getAvailableCosmetics() {
        return available;
    }

    /** Copies: the registry assembler clears its list right after. */
    public void setAvailableCosmetics(List<CosmeticDefinition> defs) {
        available = List.copyOf(defs);
    }
}
