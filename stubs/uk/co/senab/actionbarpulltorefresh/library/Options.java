// Stand-in for ActionBar-PullToRefresh (uk.co.senab, the app's modified version), which no registry serves:
// the header layout and transformer an attacher uses.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
    final int headerLayout;
    final HeaderTransformer headerTransformer;
    final boolean refreshOnUp;

    Options(int headerLayout, HeaderTransformer headerTransformer, boolean refreshOnUp) {
        this.headerLayout = headerLayout;
        this.headerTransformer = headerTransformer;
        this.refreshOnUp = refreshOnUp;
    }

    public static class Builder {
        private int headerLayout;
        private HeaderTransformer headerTransformer;
        private boolean refreshOnUp;

        public Builder headerLayout(int layoutId) {
            headerLayout = layoutId;
            return this;
        }

        public Builder headerTransformer(HeaderTransformer transformer) {
            headerTransformer = transformer;
            return this;
        }

        /** With true, a pull starts the refresh when the finger lifts rather than at the threshold. */
        public Builder refreshOnUp(boolean enabled) {
            refreshOnUp = enabled;
            return this;
        }

        public Options build() {
            return new Options(headerLayout, headerTransformer != null ? headerTransformer : new DefaultHeaderTransformer(), refreshOnUp);
        }
    }
}
