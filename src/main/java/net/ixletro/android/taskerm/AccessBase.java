package net.ixletro.android.taskerm;

public class AccessBase {
    /**
     * Who may see a param. Unset falls back to the spec's default.
     */
    public enum ParamSourceType {Unset, Private, Public}
}
