package app.res;

import android.content.res.Resources;

/**
 * Cache key of one Resources and theme pair.
 */
public final class ResourcesKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ResourcesKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourcesKey)) {
            return false;
        }
        ResourcesKey other = (ResourcesKey) o;
        return resources.equals(other.resources) && java.util.Objects.equals(theme, other.theme);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(resources, theme);
    }
}
