package com.obbevel.common.level;

/**
 * A level as the shared library sees it. Games return their own level through
 * {@link com.obbevel.common.IGameHandler#getCurrentLevel()}; the library needs nothing from it.
 */
public interface Level {
}
