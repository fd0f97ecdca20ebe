package de.dorreza.background.post;

public final class R {
    private R() {}
}
