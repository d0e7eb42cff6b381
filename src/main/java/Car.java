/*
 * Simulates and draws one car on a track made of Edge segments held in Ferrari3D. Each step either
 * update() runs a two-tire force model driven by throttle and steer (set by the player or by
 * updateAiControls), or updateAiDriver moves the car kinematically toward the next segment's
 * racing line. updateSegment then tracks the car's progress along the track and counts laps.
 * updateTransform turns position, segment tilt and yaw into bodyTransform, which render reuses for
 * the shadow, body and wheels. The mode objects and speedScale are static and shared by every car.
 */
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class Car {
	/**
	 * posX and posZ are the track-plane position, and height is the segment surface height there;
	 * updateTransform maps the three to world x, y and z times 500, with z as the axis of the yaw
	 * rotation.
	 */
	public float posX;
	public float posZ;
	public float height;
	/**
	 * frontX/frontZ is the front tire's lever arm, 0.09 along the facing; update sets sideX/sideZ
	 * to its negation, the rear tire's arm.
	 */
	public float frontX;
	public float frontZ;
	public float sideX;
	public float sideZ;
	/**
	 * yaw is a fraction of a full turn kept in [0, 1); updateTransform multiplies it by 360 to get
	 * degrees.
	 */
	public float yaw;
	public float velX;
	public float velZ;
	/**
	 * After update, speed is the signed velocity component along the facing, so it is negative
	 * when rolling backwards.
	 */
	public float speed;
	/**
	 * wheelSpin is in degrees, wrapped to [0, 360).
	 */
	public float wheelSpin;
	public float yawRate;
	/**
	 * forceX, forceZ and torque are per-step accumulators: update zeroes them, the tire and drag
	 * methods add to them, and the integration consumes them.
	 */
	private float forceX;
	private float forceZ;
	private float torque;
	private float dirX;
	private float dirZ;
	/**
	 * The front wheels turn by steer/8; render turns the front wheel meshes by 45 degrees per unit
	 * of steer.
	 */
	private float steer;
	private float throttle;
	private Mesh frontWheelMesh = null;
	private Mesh rearWheelMesh = null;
	private Mesh bodyMesh = null;
	private Mesh shadowMesh;
	private Transform bodyTransform = new Transform();
	private Transform scratchTransform = new Transform();
	private Transform auxTransform = new Transform();
	private Transform spareTransform = new Transform();
	private Transform tempTransform = new Transform();
	/**
	 * The surface code picks the drag, the grip curve and the extra wheel spin; resetState sets it
	 * to 1.
	 */
	private int surface;
	/**
	 * Multiplies each segment's target speed for all AI cars at once, because it is static.
	 */
	private static float speedScale;
	/**
	 * segmentIndex wraps to 0 at the track end, while segmentCount keeps counting across laps and
	 * goes down when the car moves back a segment.
	 */
	public int segmentIndex;
	public int segmentCount;
	public int lapCount;
	/**
	 * lastLapTime holds the raceTime at which the current lap began; bestLapTime is -1 until a lap
	 * is completed.
	 */
	public int lastLapTime;
	public int bestLapTime;
	public boolean halfwayPassed;
	/**
	 * Both timers count milliseconds, at 50 per update call.
	 */
	private int blinkTimer;
	private int stuckTimer;
	public boolean boosting;
	public boolean wrongWay;
	private static PolygonMode sharedPolygonMode = new PolygonMode();
	private static CompositingMode opaqueCompositing = new CompositingMode();
	private static CompositingMode transparentCompositing = new CompositingMode();

	public Car() {
	}

	/**
	 * Sets up every submesh: no material, no perspective correction, and back-face culling.
	 * Textures use FUNC_REPLACE. RGBA textures get ALPHA blending and all others get REPLACE. The
	 * static mode objects are shared by every submesh that lacked one, so changing them affects
	 * all meshes.
	 */
	public static void prepareMeshes(Mesh mesh) {
		// The submeshes are walked from the last one down to index 0.
		int i = mesh.getSubmeshCount() - 1;
		sharedPolygonMode.setPerspectiveCorrectionEnable(false);
		sharedPolygonMode.setCulling(PolygonMode.CULL_BACK);
		opaqueCompositing.setBlending(CompositingMode.REPLACE);
		transparentCompositing.setBlending(CompositingMode.ALPHA);
		for (; i >= 0; i--) {
			mesh.getAppearance(i).setMaterial(null);
			boolean hasAlpha = false;
			Texture2D texture = mesh.getAppearance(i).getTexture(0);
			if (texture != null) {
				texture.setBlending(Texture2D.FUNC_REPLACE);
				if (texture.getImage().getFormat() == Image2D.RGBA) {
					hasAlpha = true;
				}
			}
			if (mesh.getAppearance(i).getCompositingMode() != null) {
				mesh.getAppearance(i).getCompositingMode().setBlending(hasAlpha ? CompositingMode.ALPHA : CompositingMode.REPLACE);
			} else {
				mesh.getAppearance(i).setCompositingMode(hasAlpha ? transparentCompositing : opaqueCompositing);
			}
			// An existing polygon mode is changed in place rather than replaced, so it keeps its
			// other settings.
			if (mesh.getAppearance(i).getPolygonMode() == null)
				mesh.getAppearance(i).setPolygonMode(sharedPolygonMode);
			else {
				mesh.getAppearance(i).getPolygonMode().setPerspectiveCorrectionEnable(false);
				mesh.getAppearance(i).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
			}
		}
	}

	public void resetState() {
		this.posX = 0.0F;
		this.posZ = 0.0F;
		this.height = 0.0F;
		this.velX = 0.0F;
		this.velZ = 0.0F;
		this.yawRate = 0.0F;
		this.speed = 0.0F;
		this.wheelSpin = 0.0F;
		this.yaw = 0.0F;
		this.forceX = 0.0F;
		this.forceZ = 0.0F;
		this.torque = 0.0F;
		this.dirX = 0.0F;
		// The car faces +Z at yaw 0. speedScale is static, so any car's reset affects all
		// cars.
		this.dirZ = 1.0F;
		this.frontX = 0.0F;
		this.frontZ = 0.09F;
		this.sideX = 0.0F;
		this.sideZ = -0.085F;
		this.surface = 1;
		speedScale = 1.0F;
		this.segmentIndex = 0;
		this.segmentCount = 0;
		this.lapCount = 1;
		this.lastLapTime = 0;
		this.bestLapTime = -1;
		this.halfwayPassed = false;
		this.boosting = false;
		this.stuckTimer = 0;
		this.blinkTimer = 0;
	}

	public void setBodyMesh(Mesh mesh) {
		this.bodyMesh = mesh;
	}

	public void setFrontWheelMesh(Mesh mesh) {
		this.frontWheelMesh = mesh;
	}

	public void setRearWheelMesh(Mesh mesh) {
		this.rearWheelMesh = mesh;
	}

	public void setShadowMesh(Mesh mesh) {
		this.shadowMesh = mesh;
	}

	/**
	 * The car advances when it is past the current segment's edge (isAbove). Otherwise it steps
	 * back a segment when it is no longer past the previous edge. Example with 40 segments: the
	 * halfway window is indices 16 to 24, since 40>>1 is 20. A lap counts only if that window was
	 * passed before the index reaches 40, so driving back and forth across the start line adds no
	 * laps.
	 */
	public void updateSegment() {
		Edge segment = Ferrari3D.segments[this.segmentIndex];
		if (segment.isAbove(this.posX, this.posZ)) {
			this.segmentIndex += 1;
			this.segmentCount += 1;
			Ferrari3D.segmentCrossed = true;
			if ((this.segmentIndex > (Ferrari3D.segments.length >> 1) - 5)
					&& (this.segmentIndex < (Ferrari3D.segments.length >> 1) + 5)) {
				this.halfwayPassed = true;
			}
			if (this.segmentIndex >= Ferrari3D.segments.length) {
				if (this.halfwayPassed) {
					onLapCompleted();
					this.halfwayPassed = false;
				}
				this.segmentIndex = 0;
			}
			// Only cars[0] shows signs: a segment sign other than 1 stays up for 2000 ms of race
			// time.
			if ((this == Ferrari3D.cars[0]) && (segment.sign != 1)) {
				Ferrari3D.signUntil = (Ferrari3D.raceTime + 2000);
				Ferrari3D.sign = segment.sign;
			}
		} else {
			// segmentIndex - 1 wraps to the last segment when the car is on segment 0.
			int nextIndex = this.segmentIndex - 1;
			if (nextIndex < 0) {
				nextIndex = Ferrari3D.segments.length - 1;
			}
			if (!Ferrari3D.segments[nextIndex].isAbove(this.posX, this.posZ)) {
				this.segmentIndex = nextIndex;
				this.segmentCount -= 1;
			}
		}
	}

	public void setThrottle(float throttle) {
		this.throttle = throttle;
	}

	public void setSteer(float value) {
		this.steer = value;
	}

	public void setSurface(int surface) {
		this.surface = surface;
	}

	/**
	 * The torque is the 2D cross product of the lever arm and the force. Example: arm (0, 0.09)
	 * with force (1, 0) gives 0*0 - 0.09*1 = -0.09.
	 */
	private void applyForce(float originX, float originZ, float forceX, float forceZ) {
		this.torque += originX * forceZ - originZ * forceX;
		this.forceX += forceX;
		this.forceZ += forceZ;
	}

	public void updateTransform() {
		// World units are track units times 500. The order is translate, tilt to the segment
		// plane, then turn by yaw.
		this.bodyTransform.setIdentity();
		this.bodyTransform.postTranslate(this.posX * 500.0F, this.posZ * 500.0F, this.height * 500.0F);

		Edge segment = Ferrari3D.segmentAt(this.segmentIndex);
		this.bodyTransform.postRotateQuat(segment.tiltX, segment.tiltY, segment.tiltZ, segment.tiltW);

		this.bodyTransform.postRotate(this.yaw * 360.0F, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * Puts the car midway between the segment's left and right edge points, facing the segment
	 * heading, with all motion zeroed; update calls this once the car has been stuck too long.
	 */
	public void resetToSegment() {
		Edge segment = Ferrari3D.segmentAt(this.segmentIndex);
		this.posX = ((segment.leftX + segment.rightX) / 2.0F);
		this.posZ = ((segment.leftY + segment.rightY) / 2.0F);
		this.yaw = segment.heading;
		this.velX = 0.0F;
		this.velZ = 0.0F;
		this.yawRate = 0.0F;
		this.speed = 0.0F;
	}

	public void update() {
		this.forceX = 0.0F;
		this.forceZ = 0.0F;
		this.torque = 0.0F;
		// At yaw 0 the facing is (0, 1); as yaw grows, the facing turns toward negative x.
		this.dirX = (-TrigMath.sin(this.yaw));
		this.dirZ = TrigMath.cos(this.yaw);
		this.frontX = (this.dirX * 0.09F);
		this.frontZ = (this.dirZ * 0.09F);
		this.sideX = (-this.frontX);
		this.sideZ = (-this.frontZ);

		applyFrontTire();
		applyRearTire();
		applyDrag();

		// Explicit Euler step with a time step of 0.05. Velocity is updated before position, so
		// the new velocity moves the car in the same step. Yaw uses half the step, 0.025.
		this.yawRate += 7.0F * this.torque * 0.05F;
		this.velX += this.forceX * 0.05F;
		this.velZ += this.forceZ * 0.05F;
		this.posX += this.velX * 0.05F;
		this.posZ += this.velZ * 0.05F;
		this.yaw += this.yawRate * 0.025F;
		// The loops wrap yaw back into [0, 1) for any size of step.
		while (this.yaw < 0.0F) {
			this.yaw += 1.0F;
		}
		while (this.yaw >= 1.0F) {
			this.yaw -= 1.0F;
		}
		// This indexes segments directly, so segmentIndex must already be in range, which
		// updateSegment keeps by wrapping at the track end.
		this.height = Ferrari3D.segments[this.segmentIndex].interpolate(this.posX,
				this.posZ);

		this.speed = TrigMath.sqrt(this.velX * this.velX + this.velZ * this.velZ);
		this.speed = (this.velX * this.dirX + this.velZ * this.dirZ);

		// On surface 2 the spin gains 16 per unit of speed here and 4 more below, so speed 1 turns
		// the wheels 20 degrees per step, against 4 elsewhere.
		switch (this.surface) {
			case 2:
				this.wheelSpin += this.speed * 16.0F;
				break;
			default:
				break;
		}
		this.wheelSpin += this.speed * 4.0F;
		if (this.wheelSpin < 0.0F) {
			this.wheelSpin += 360.0F;
		} else if (this.wheelSpin >= 360.0F) {
			this.wheelSpin -= 360.0F;
		}
		if (this.blinkTimer > 0) {
			this.blinkTimer -= 50;
		}
		// Boosting, or surface 2 below 0.1, for more than 2500 ms (51 steps) puts the car back on
		// its segment and makes it blink for 3 s.
		if ((this.boosting) || ((this.surface == 2) && (this.speed < 0.1F))) {
			this.stuckTimer += 50;
			if (this.stuckTimer > 2500) {
				resetToSegment();
				this.blinkTimer = 3000;
				this.stuckTimer = 0;
			}
		} else {
			this.stuckTimer = 0;
		}
	}

	/**
	 * Linear drag: 0.3 on surfaces 2 and 6, 0.15 on surface 1, none on other surfaces.
	 */
	private void applyDrag() {
		float drag;
		switch (this.surface) {
			case 6:
			case 2:
				drag = 0.3F;
				// Drag is linear in velocity: with drag 0.15 and velocity (1, 0), the added force
				// is (-0.15, 0).
				this.forceX -= this.velX * drag;
				this.forceZ -= this.velZ * drag;
				break;
			case 1:
				drag = 0.15F;
				this.forceX -= this.velX * drag;
				this.forceZ -= this.velZ * drag;
		}
	}

	/**
	 * Grip curve 0.4s/(0.16+s²) peaks at s = 0.4 with 0.5, which is 2.5 at load 5. Surfaces
	 * other than 2 keep at least 0.25 past the peak on either side. Surface 2 has no floor but is
	 * scaled by 0.44. Cars other than cars[0] get 85%.
	 */
	private float computeTireForce(float slip, float normalLoad) {
		float force;
		switch (this.surface) {
			case 2:
				force = 0.4F * slip / (0.16000001F + slip * slip);
				return normalLoad * force * 0.44F;
		}
		force = 0.4F * slip / (0.16000001F + slip * slip);
		// Example: slip 2 gives 0.8/4.16 ≈ 0.19, which is raised to 0.25; slip 1 gives 0.4/1.16 ≈
		// 0.34 and is kept.
		if ((slip > 0.4F) && (force < 0.25F)) {
			force = 0.25F;
		}
		if ((slip < -0.4F) && (force > -0.25F)) {
			force = -0.25F;
		}
		if (this == Ferrari3D.cars[0]) {
			return normalLoad * force;
		}
		return normalLoad * (0.85F * force);
	}

	/**
	 * The front tire's axis is the car's lateral axis (-dirZ, dirX) turned by steer/8. The force
	 * along that axis opposes the tire's sliding velocity. Example at yaw 0 with velX 0.1 and no
	 * yaw rate: the axis is (-1, 0) and lateralVel is 0.1. That gives 5*0.04/0.17 ≈ 1.18, so fx is
	 * about -1.18, pushing against the slide.
	 */
	private void applyFrontTire() {
		float angle = this.steer / 8.0F;
		float sinA = TrigMath.sin(angle);
		float cosA = TrigMath.cos(angle);
		float steerDirX = cosA * -this.dirZ - sinA * this.dirX;
		float steerDirZ = sinA * -this.dirZ + cosA * this.dirX;

		// perpX/perpZ is the contact-point velocity from rotation, yawRate times the lateral axis.
		float perpX = -(this.yawRate * this.dirZ);
		float perpZ = this.yawRate * this.dirX;
		float lateralVel = -(perpX + this.velX) * steerDirX + -(perpZ + this.velZ) * steerDirZ;

		// With no lateral sliding the front tire adds no force or torque.
		if (lateralVel == 0.0F) {
			return;
		}
		float load = 5.0F;
		float tireForce = computeTireForce(lateralVel, load);
		float fx = steerDirX * tireForce;
		float fz = steerDirZ * tireForce;
		applyForce(this.frontX, this.frontZ, fx, fz);
	}

	private void applyRearTire() {
		float normalX = -this.dirZ;
		float normalZ = this.dirX;

		// This is the rotation term with the opposite sign to the front tire's, because the rear
		// contact point sits behind the center.
		float velAtRearX = -(this.yawRate * normalX);
		float velAtRearZ = this.yawRate * -this.dirX;

		// Drive (throttle along the facing) and lateral slip form one vector. Its length is the
		// slip fed to the grip curve, so drive and cornering share one grip budget.
		float lateralVel = -(velAtRearX + this.velX) * normalX + -(velAtRearZ + this.velZ) * normalZ;

		// Example with no sliding and throttle 0.075: blendLen is 0.075 and the force is
		// 5*0.03/0.165625 ≈ 0.91 along the facing (about 0.77 for cars other than cars[0]). A
		// negative throttle points the blend backwards and brakes.
		float blendX = this.dirX * this.throttle + normalX * lateralVel;
		float blendZ = this.dirZ * this.throttle + normalZ * lateralVel;
		float blendLen = TrigMath.sqrt(blendX * blendX + blendZ * blendZ);
		// This is zero only when throttle and lateral slip are both zero; the return avoids
		// dividing by zero.
		if (blendLen <= 0.0F) {
			return;
		}
		blendX /= blendLen;
		blendZ /= blendLen;

		float load = 5.0F;
		float tireForce = computeTireForce(blendLen, load);
		float fx = blendX * tireForce;
		float fz = blendZ * tireForce;
		applyForce(this.sideX, this.sideZ, fx, fz);
	}

	/**
	 * lapCount starts at 1 after resetState, so when cars[0] reaches 4, three laps are done and
	 * the race ends. The lap time stays on screen for 4000 ms.
	 */
	private void onLapCompleted() {
		this.lapCount += 1;
		int lapTime = Ferrari3D.raceTime - this.lastLapTime;
		if ((this.bestLapTime == -1) || (lapTime < this.bestLapTime)) {
			this.bestLapTime = lapTime;
		}
		if (this == Ferrari3D.cars[0]) {
			Ferrari3D.lapTimeUntil = (Ferrari3D.raceTime + 4000);
			Ferrari3D.lapTime = lapTime;
			if (this.lapCount == 4) {
				Ferrari3D.finishRace();
			}
		}
		// This is updated after the lap time is taken, so the next lap is measured from this
		// moment.
		this.lastLapTime = Ferrari3D.raceTime;
	}

	public static void setSpeedScale(float scale) {
		speedScale = scale;
	}

	/**
	 * Steers toward the next segment's racing-line point and sets a bang-bang throttle of ±0.075
	 * for update() to use. steer is the cross product of the facing and the unit direction to the
	 * target. Example: facing (0, 1) with the target direction (1, 0) gives 0*0 - 1*1 = -1. At
	 * distance 0 the direction stays zero, so steer is 0.
	 */
	public void updateAiControls() {
		Edge nextSegment = Ferrari3D.segmentAt(this.segmentIndex + 1);
		float diffX = nextSegment.racingLineX - this.posX;
		float diffZ = nextSegment.racingLineY - this.posZ;
		float dist = TrigMath.sqrt(diffX * diffX + diffZ * diffZ);
		float invDist;
		if (dist > 0.0F) {
			invDist = 1.0F / dist;
			diffX *= invDist;
			diffZ *= invDist;
		}
		this.steer = (this.dirX * diffZ - this.dirZ * diffX);

		if (this.steer > 1.0F) {
			this.steer = 1.0F;
		}
		if (this.steer < -1.0F) {
			this.steer = -1.0F;
		}
		float targetSpeed = speedScale * nextSegment.targetSpeed;
		int carIndex;
		// In race mode 2, each car ranked ahead of this one on the same segment cuts the target by
		// 25%, so two such cars give 0.5625 of it.
		if (Ferrari3D.raceMode == 2) {
			for (carIndex = 0; carIndex < Ferrari3D.cars.length; carIndex++) {
				Car otherCar = Ferrari3D.rankedCars[carIndex];
				if (Ferrari3D.rankedCars[carIndex] == this) {
					break;
				}
				if (otherCar.segmentIndex == this.segmentIndex) {
					targetSpeed *= 0.75F;
				}
			}
		}
		if (this.speed < targetSpeed)
			this.throttle = 0.075F;
		else
			this.throttle = -0.075F;
	}

	/**
	 * Kinematic model without tires: speed eases toward the target and velocity points along the
	 * facing. wheelSpin stays 0.
	 */
	public void updateAiDriver() {
		this.dirX = (-TrigMath.sin(this.yaw));
		this.dirZ = TrigMath.cos(this.yaw);
		Edge nextSegment = Ferrari3D.segmentAt(this.segmentIndex + 1);
		float diffX = nextSegment.racingLineX - this.posX;
		float diffZ = nextSegment.racingLineY - this.posZ;
		float dist = TrigMath.sqrt(diffX * diffX + diffZ * diffZ);
		float invDist;
		if (dist > 0.0F) {
			invDist = 1.0F / dist;
			diffX *= invDist;
			diffZ *= invDist;
		}
		this.steer = (this.dirX * diffZ - this.dirZ * diffX);

		if (this.steer > 1.0F) {
			this.steer = 1.0F;
		}
		if (this.steer < -1.0F) {
			this.steer = -1.0F;
		}
		// At slip 0.075, computeTireForce gives about 0.91 for cars[0] and 0.77 for the others.
		// The speed change per step is (thrust - 0.15*speed)*0.05.
		float targetSpeed = speedScale * nextSegment.targetSpeed;
		if (this.speed < targetSpeed) {
			float thrust = computeTireForce(0.075F, 5.0F);
			this.speed += (thrust - this.speed * 0.15F) * 0.05F;
		}
		if (this.speed > targetSpeed) {
			float thrust = computeTireForce(0.075F, 5.0F);
			this.speed -= (thrust - this.speed * 0.15F) * 0.05F;
		}
		this.velX = (this.dirX * this.speed);
		this.velZ = (this.dirZ * this.speed);
		this.posX += this.velX * 0.05F;
		this.posZ += this.velZ * 0.05F;
		// Here steer acts directly as the yaw rate, with no tire forces involved.
		this.yaw += this.steer * 0.025F;
		while (this.yaw < 0.0F) {
			this.yaw += 1.0F;
		}
		while (this.yaw >= 1.0F) {
			this.yaw -= 1.0F;
		}
		// Unlike update, this reads the height through segmentAt rather than indexing segments
		// directly.
		this.height = Ferrari3D.segmentAt(this.segmentIndex).interpolate(this.posX,
				this.posZ);

		this.wheelSpin = 0.0F;
	}

	public void render(Graphics3D graphics3d) {
		// While blinkTimer is positive, the car is drawn only when bit 0x100 of the timer is
		// clear, so it flickers about every 256 ms of the 3000 ms countdown.
		if ((this.blinkTimer <= 0) || ((this.blinkTimer & 0x100) != 256)) {
			if (this.shadowMesh != null) {
				this.scratchTransform.set(this.bodyTransform);
				// The shadow is offset 7.5 world units in a direction that turns with yaw, shifted
				// by 0.4 of a turn.
				float shadowOffX = 7.5F * TrigMath.sin(this.yaw + 0.4F);
				float shadowOffZ = 7.5F * TrigMath.cos(this.yaw + 0.4F);
				this.scratchTransform.postTranslate(shadowOffX, shadowOffZ, 0.0F);
				graphics3d.render(this.shadowMesh, this.scratchTransform);
			}
			graphics3d.render(this.bodyMesh, this.bodyTransform);
			// Each wheel copies bodyTransform into scratchTransform before its own offset, so the
			// offsets do not build up. The rear wheels are drawn inside this check too, so they
			// appear only when a front wheel mesh is set.
			if (this.frontWheelMesh != null) {
				this.scratchTransform.set(this.bodyTransform);
				this.scratchTransform.postTranslate(-35.0F, 64.5F, 14.0F);
				this.scratchTransform.postRotate(45.0F * this.steer, 0.0F, 0.0F, 1.0F);
				this.scratchTransform.postRotate(-this.wheelSpin, 1.0F, 0.0F, 0.0F);
				graphics3d.render(this.frontWheelMesh, this.scratchTransform);

				this.scratchTransform.set(this.bodyTransform);
				this.scratchTransform.postTranslate(35.0F, 64.5F, 14.0F);
				this.scratchTransform.postRotate(45.0F * this.steer, 0.0F, 0.0F, 1.0F);
				this.scratchTransform.postRotate(-this.wheelSpin, 1.0F, 0.0F, 0.0F);
				graphics3d.render(this.frontWheelMesh, this.scratchTransform);

				this.scratchTransform.set(this.bodyTransform);
				this.scratchTransform.postTranslate(-35.0F, -67.0F, 14.0F);
				this.scratchTransform.postRotate(-this.wheelSpin, 1.0F, 0.0F, 0.0F);
				graphics3d.render(this.rearWheelMesh, this.scratchTransform);

				this.scratchTransform.set(this.bodyTransform);
				this.scratchTransform.postTranslate(35.0F, -67.0F, 14.0F);
				this.scratchTransform.postRotate(-this.wheelSpin, 1.0F, 0.0F, 0.0F);
				graphics3d.render(this.rearWheelMesh, this.scratchTransform);
			}
		}
	}
}
