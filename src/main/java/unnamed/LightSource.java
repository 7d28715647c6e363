package unnamed;

import com.mascotcapsule.micro3d.v3.Light;

public final class LightSource
{
    public Light light;
    
    /**
     * Direction and the directional and ambient intensities go straight to the Light constructor.
     */
    public LightSource(final Vec3 direction, final int directionalIntensity, final int ambientIntensity) {
        this.light = new Light(direction, directionalIntensity, ambientIntensity);
    }
    
    public final void setAmbient(final int level) {
        this.light.setAmbientIntensity(level);
    }
}
