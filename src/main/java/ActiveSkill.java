/**
 * Holds an active skill's modifiers together with their glyph socket layout. glyphSocketModifiers
 * maps a socket index to a modifier index, with -1 meaning empty, and unlockedModifiers is kept in
 * step by assignModifierToSocket and removeModifierFromSockets. Every method that changes the
 * layout, an unlock flag or the opened socket count increments metadataVersion, so callers can
 * compare versions to spot a stale view.
 */
class ActiveSkill {
    final String name;
    final String description;
    /**
     * Names are copied out of modifierDetails at the same indexes.
     */
    final String[] modifiers;
    final ActiveSkillModifier[] modifierDetails;
    final boolean[] unlockedModifiers;
    /**
     * There is one socket slot per modifier, so the number of sockets never exceeds the number of
     * modifiers.
     */
    final int[] glyphSocketModifiers;
    int openedGlyphSockets;
    private int metadataVersion = 1;

    ActiveSkill(String name, String description) {
        this(name, description, new String[]{"Focused form", "Faster cooldown", "Stronger impact", "Echo pattern"});
    }

    ActiveSkill(String name, String description, String[] modifiers) {
        this(name, description, defaultModifierDetails(modifiers));
    }

    ActiveSkill(String name, String description, ActiveSkillModifier[] modifiers) {
        this.name = name;
        this.description = description;
        // The array is cloned so later writes to the caller's array do not reach this skill; a
        // null array gives a skill with no modifiers.
        this.modifierDetails = modifiers == null ? new ActiveSkillModifier[0] : modifiers.clone();
        this.modifiers = new String[modifierDetails.length];
        for (int i = 0; i < modifierDetails.length; i++) {
            this.modifiers[i] = modifierDetails[i].name;
        }
        this.unlockedModifiers = new boolean[modifierDetails.length];
        this.glyphSocketModifiers = new int[modifierDetails.length];
        // The new int array holds zeros, so with any modifiers clearing changes it and raises the
        // version from 1 to 2.
        clearGlyphSocketModifiers();
        // Opened sockets are the smaller of the free socket count and the number of implemented
        // modifiers: 2 free and 3 implemented opens 2.
        setOpenedGlyphSockets(Math.min(ActionGlyphEffectRegistry.freeSocketCount(),
                implementedModifierCount(modifierDetails)));
    }

    void clearGlyphSocketModifiers() {
        boolean changed = false;
        for (int i = 0; i < glyphSocketModifiers.length; i++) {
            changed |= glyphSocketModifiers[i] != -1;
            glyphSocketModifiers[i] = -1;
        }
        if (changed) bumpMetadataVersion();
    }

    int metadataVersion() {
        return metadataVersion;
    }

    void bumpMetadataVersion() {
        metadataVersion++;
    }

    void setOpenedGlyphSockets(int count) {
        // Setting the same count leaves the version untouched.
        if (openedGlyphSockets == count) return;
        openedGlyphSockets = count;
        bumpMetadataVersion();
    }

    /**
     * This returns the lowest socket holding the index; passing -1 finds the first empty socket.
     */
    int socketForModifier(int index) {
        for (int socket = 0; socket < glyphSocketModifiers.length; socket++) {
            if (glyphSocketModifiers[socket] == index) return socket;
        }
        return -1;
    }

    int modifierAtSocket(int socket) {
        if (socket < 0 || socket >= glyphSocketModifiers.length) return -1;
        return glyphSocketModifiers[socket];
    }

    /**
     * Out-of-range modifier or socket indexes are ignored with no version change.
     */
    void assignModifierToSocket(int modifier, int socket) {
        if (modifier < 0 || modifier >= unlockedModifiers.length
                || socket < 0 || socket >= glyphSocketModifiers.length) return;
        boolean changed = false;
        int previous = glyphSocketModifiers[socket];
        changed |= glyphSocketModifiers[socket] != modifier;
        glyphSocketModifiers[socket] = modifier;
        changed |= !unlockedModifiers[modifier];
        unlockedModifiers[modifier] = true;
        // The displaced modifier stays unlocked only if another socket still holds it: with socket
        // 0 holding 2 and socket 3 also holding 2, assigning 1 to socket 0 leaves 2 unlocked.
        if (previous >= 0 && previous < unlockedModifiers.length && previous != modifier) {
            boolean previousRemaining = socketForModifier(previous) >= 0;
            changed |= unlockedModifiers[previous] != previousRemaining;
            unlockedModifiers[previous] = previousRemaining;
        }
        if (changed) bumpMetadataVersion();
    }

    boolean removeModifierFromSockets(int modifier) {
        boolean removed = false;
        for (int socket = 0; socket < glyphSocketModifiers.length; socket++) {
            if (glyphSocketModifiers[socket] != modifier) continue;
            glyphSocketModifiers[socket] = -1;
            removed = true;
        }
        if (removed && modifier >= 0 && modifier < unlockedModifiers.length) unlockedModifiers[modifier] = false;
        if (removed) bumpMetadataVersion();
        return removed;
    }

    void normalizeGlyphSocketModifiers() {
        normalizeGlyphSocketModifiers(ActiveGlyphController.socketCount(this));
    }

    /**
     * The first pass empties sockets holding an out-of-range or locked modifier, or lying past the
     * exposed count. The second pass places each unlocked modifier not yet socketed into the
     * lowest empty exposed socket, in index order. Example: exposed 2, sockets [-1,3,0], unlocked
     * {0,1,3} gives [-1,3,-1], then 0 fills socket 0 and 1 finds no room, ending at [0,3,-1].
     * Unlock flags are never changed here.
     */
    void normalizeGlyphSocketModifiers(int exposedSocketCount) {
        int exposed = Math.max(0, Math.min(exposedSocketCount, glyphSocketModifiers.length));
        boolean[] seen = new boolean[unlockedModifiers.length];
        for (int socket = 0; socket < glyphSocketModifiers.length; socket++) {
            int modifier = glyphSocketModifiers[socket];
            if (modifier < 0 || modifier >= unlockedModifiers.length || !unlockedModifiers[modifier]
                    || socket >= exposed) {
                if (glyphSocketModifiers[socket] != -1) bumpMetadataVersion();
                glyphSocketModifiers[socket] = -1;
            } else {
                seen[modifier] = true;
            }
        }
        int cursor = 0;
        for (int modifier = 0; modifier < unlockedModifiers.length; modifier++) {
            if (!unlockedModifiers[modifier] || seen[modifier]) continue;
            while (cursor < exposed && glyphSocketModifiers[cursor] >= 0) cursor++;
            if (cursor >= exposed) break;
            if (glyphSocketModifiers[cursor] != modifier) bumpMetadataVersion();
            glyphSocketModifiers[cursor] = modifier;
            seen[modifier] = true;
        }
    }

    private static ActiveSkillModifier[] defaultModifierDetails(String[] modifierNames) {
        if (modifierNames == null) return new ActiveSkillModifier[0];
        ActiveSkillModifier[] modifiers = new ActiveSkillModifier[modifierNames.length];
        for (int i = 0; i < modifierNames.length; i++) {
            modifiers[i] = new ActiveSkillModifier(modifierNames[i], 1, i, 0, -1);
        }
        return modifiers;
    }

    private static int implementedModifierCount(ActiveSkillModifier[] modifiers) {
        int count = 0;
        for (ActiveSkillModifier modifier : modifiers) {
            // Null entries and modifiers the effect registry does not implement are not counted.
            if (modifier != null && ActionGlyphEffectRegistry.isImplemented(modifier.name)) count++;
        }
        return count;
    }
}
