package com.obbevel.common.duel.service;

/**
 * The duel backend that DuelDialogs drives; the caller of the dialogs hands it in.
 */
public interface DuelService {

    /**
     * The interface itself sets no order between setName and startDuel.
     */
    void setName(String name);

    void startDuel();
}
