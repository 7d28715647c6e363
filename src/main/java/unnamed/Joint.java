package unnamed;

/**
 * Links bodies: kind 0 places a target body by a transformed offset, kind 1
 * pulls two bodies back toward their initial distance, kind 2 shifts two
 * bodies relative to a third one.
 */
public final class Joint
{
    private static final Vec3 scratchA = new Vec3();
    private static final Vec3 scratchB = new Vec3();
    private Body anchorA;
    private Body anchorB;
    private Body targetA;
    private Body targetB;
    private int restFactor;
    private int kind;
    private int length;
    private int softRange;
    private int stiffness;
    
    public static final Joint createRigid(final Body bodyA, final Body bodyB) {
        final Joint joint = new Joint(0);
        // The anchors are new Body objects built at creation. The targets are the live bodies that
        // apply moves.
        joint.anchorA = new Body(bodyA);
        joint.anchorB = new Body(bodyB);
        joint.targetA = bodyA;
        joint.targetB = bodyB;
        return joint;
    }
    
    public static final Joint createSpring(final Body bodyA, final Body bodyB, final int rest) {
        final Joint joint = new Joint(1);
        joint.anchorA = bodyA;
        joint.anchorB = bodyB;
        scratchB.copyFrom(bodyB.getPosition());
        scratchB.subtract(bodyA.getPosition());
        joint.length = scratchB.length();
        // A quarter of the initial distance. Corrections stay softened only
        // within this band.
        joint.softRange = joint.length >> 2;
        // Chosen so that the softening factor rises from rest at zero stretch to 4096 at |delta| =
        // softRange. For example, rest 2048 with softRange 4096 gives stiffness 2048, and delta
        // 2048 then gives a factor of 2560. Under a length of 256 the divisor is at least 1; the
        // band is then too narrow for delta * delta >> 12 to be more than 0.
        joint.stiffness = (4096 - rest << 12) / Math.max(1, joint.softRange * joint.softRange >> 12);
        joint.restFactor = rest;
        return joint;
    }
    
    public static final Joint createAttached(final Body bodyA, final Body bodyB, final Body target, final int unused) {
        final Joint joint = new Joint(2);
        joint.anchorA = bodyA;
        joint.anchorB = bodyB;
        joint.targetA = target;
        joint.restFactor = 4096;
        return joint;
    }
    
    private Joint(final int kind) {
        this.kind = kind;
        this.anchorA = null;
        this.anchorB = null;
        this.targetA = null;
        this.targetB = null;
        this.restFactor = 0;
        this.length = 0;
        this.softRange = 0;
        this.stiffness = 0;
    }
    
    /**
     * Only kind 0 acts here. It places targetB at targetA plus the transformed anchor offset.
     */
    public final void apply(final MatrixTransform transform) {
        switch (this.kind) {
            case 0: {
                Joint.scratchA.copyFrom(this.anchorB.getPosition());
                Joint.scratchA.subtract(this.anchorA.getPosition());
                final Vec3 tmp = Engine.newVec();
                transform.transformInto(Joint.scratchA, tmp);
                this.targetB.getPosition().copyFrom(this.targetA.getPosition());
                this.targetB.getPosition().add(tmp);
                Engine.freeVec(tmp);
            }
        }
    }
    
    public final void solve() {
        switch (this.kind) {
            case 1: {
                final Vec3 pos1 = this.anchorA.getPosition();
                final Vec3 pos2 = this.anchorB.getPosition();
                Joint.scratchA.copyFrom(pos2);
                Joint.scratchA.subtract(pos1);
                final int dist;
                // Skips the step when the bodies are already at length, and avoids dividing by
                // zero when they coincide.
                if ((dist = Joint.scratchA.length()) == this.length || dist == 0) {
                    break;
                }
                final int delta;
                int ratio = ((delta = dist - this.length) << 12) / dist;
                if (this.restFactor < 4096 && Math.abs(delta) < this.softRange) {
                    ratio = ratio * ((this.stiffness * (delta * delta >> 12) >> 12) + this.restFactor) >> 12;
                }
                // Each body moves half of the correction, in opposite directions.
                Joint.scratchA.scale(ratio >> 1);
                pos1.add(Joint.scratchA);
                pos2.subtract(Joint.scratchA);
                break;
            }
            case 2: {
                final Vec3 pos1 = this.anchorA.getPosition();
                final Vec3 pos2 = this.anchorB.getPosition();
                final Vec3 pos3 = this.targetA.getPosition();
                Joint.scratchA.copyFrom(pos3);
                Joint.scratchA.subtract(pos2);
                Joint.scratchA.scale(2048);
                // Shifts pos1 and pos2 by equal and opposite amounts of the scaled vector from
                // pos2 to pos3.
                pos1.subtract(Joint.scratchA);
                pos2.add(Joint.scratchA);
                break;
            }
        }
    }
}
