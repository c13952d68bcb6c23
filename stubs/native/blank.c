/* Blank stand-in for the native game's libgame.so and libfmod.so, which are not in this repository. */
