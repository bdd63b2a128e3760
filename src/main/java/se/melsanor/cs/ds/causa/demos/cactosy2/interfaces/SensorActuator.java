package se.melsanor.cs.ds.causa.demos.cactosy2.interfaces;

/**
 * Sensor and actuator of one infrastructure.
 */
public interface SensorActuator extends Sensor, Actuator {

    /**
     * Creates the sensor-actuator of the demo; named by the demos' DemoSensorActuatorFactory property.
     */
    public interface Factory {
        public SensorActuator getInstance(String[] args);
    }
}
