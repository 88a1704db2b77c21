/**
 * One particle of a ParticleSystem: start point, direction, speed and gravity, aged in ms.
 */
public final class Particle
{
    boolean alive;
    int age;
    int lifetime;
    int x, y;
    int gx, gy;
    int speed, acceleration;
    int minSpeed, maxSpeed;
    int cosA, sinA;
    SpritePlayer sprite;

    /** A particle that comes alive starts again at age 0. */
    final void setAlive(boolean value)
    {
        alive = value;
        age = 0;
    }
}
