/*
 * Describes a jar from a patch that must be placed in the app store, built through a fluent
 * Builder because the class has no setters. create returns a new Builder, each builder method
 * assigns one field and returns the same builder, and build hands back the single Jar that builder
 * owns. Only name, product number, output path and download URL path have getters.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * 补丁中需要更新到应用仓库的jar包。
 */
public class Jar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String prodNum;
    private String secret;
    private String srcPath;
    private String outPath;
    private String downUrlPath;
    private String wholeFilePath;
    private String app;

    public static Builder create() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getProdNum() {
        return prodNum;
    }

    public String getOutPath() {
        return outPath;
    }

    public String getDownUrlPath() {
        return downUrlPath;
    }

    @Override
    public String toString() {
        return "Jar{name=" + name + ", outPath=" + outPath + ", downUrlPath=" + downUrlPath + "}";
    }

    public static final class Builder {
        /**
         * The builder writes straight into this one instance, so calling build twice returns the
         * same object and later builder calls still change a Jar already returned.
         */
        private final Jar jar = new Jar();

        public Builder name(String name) {
            jar.name = name;
            return this;
        }

        public Builder prodNum(String prodNum) {
            jar.prodNum = prodNum;
            return this;
        }

        public Builder secret(String secret) {
            jar.secret = secret;
            return this;
        }

        public Builder srcPath(String srcPath) {
            jar.srcPath = srcPath;
            return this;
        }

        public Builder outPath(String outPath) {
            jar.outPath = outPath;
            return this;
        }

        public Builder downUrlPath(String downUrlPath) {
            jar.downUrlPath = downUrlPath;
            return this;
        }

        public Builder wholeFilePath(String wholeFilePath) {
            jar.wholeFilePath = wholeFilePath;
            return this;
        }

        public Builder app(String app) {
            jar.app = app;
            return this;
        }

        public Jar build() {
            return jar;
        }
    }
}
