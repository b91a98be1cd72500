// Stand-in for ARCore's com.google.ar.core.Config: the session settings the app changes (plane finding).
package com.google.ar.core;

public class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }

    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;

    public Config() {}

    public Config(Session session) {}

    public PlaneFindingMode getPlaneFindingMode() { return planeFindingMode; }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }
}
