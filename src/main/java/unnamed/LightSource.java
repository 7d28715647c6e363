package unnamed;

import com.mascotcapsule.micro3d.v3.Light;

public final class LightSource
{
    public Light light;
    
    /**
     * Direction, mode and intensity are passed straight to the Light constructor.
     */
    public LightSource(final Vec3 direction, final int mode, final int intensity) {
        this.light = new Light(direction, mode, intensity);
    }
    
    public final void setAmbient(final int level) {
        this.light.setAmbientIntensity(level);
    }
}
