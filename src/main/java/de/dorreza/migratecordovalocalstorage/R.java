package de.dorreza.migratecordovalocalstorage;

public final class R {
    private R() {}
}
