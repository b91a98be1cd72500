package net.bririvex.architecture;

public final class R {
    private R() {
    }
}
