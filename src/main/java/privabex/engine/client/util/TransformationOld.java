package privabex.engine.client.util;

import java.io.Serializable;

/**
 * An object for calculating the current state of a transform over some linear time-interval, 
 * with optional repetitions of the forward transform applied (reverse also applies if repetitions>0 or -1).
 * 
 * A transform can be optionally applied as a sine wave of the value over the time interval, setting the wavePeak and waveBottom as fractions of the time interval.
 * 
 * Once the final value has been reached for the value set for repetitions, isFinished() will return true 
 * and further calls to step() will no longer add to the transform value.
 */
@SuppressWarnings("unused")
public class TransformationOld implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a TransformationOld solution without waves.
	 * @param startValue Initial value at time 0.
	 * @param endValue Final value at time 1.
	 * @param steps The number of steps between start and end value
	 */
	public TransformationOld(double startValue, double endValue, int steps, int repetitions){
		this(startValue,endValue,steps,repetitions,-1,-1);
	}
	
	/**
	 * Construct a TransformationOld solution with optional waves and reverses. 
	 * @param startValue Initial value.
	 * @param endValue Final value.
	 * @param steps The number of steps between start and end value
	 * @param repetitions How many times the direction reverses after an end value has been reached; -1 repeats forever.
	 * @param wavePeakAsFractionOfTime Peak of the sine wave as a fraction of half a period (0 to 1), or -1 for a linear transform.
	 * @param waveBottomAsFractionOfTime Bottom of the sine wave as a fraction of half a period (0 to 1); must be lower than the peak.
	 */
	public TransformationOld(double startValue, double endValue, int steps, int repetitions, double wavePeakAsFractionOfTime, double waveBottomAsFractionOfTime){
		// A peak of -1 selects the linear transform, and the bottom is then not checked.
		if (wavePeakAsFractionOfTime!=-1){
			if (wavePeakAsFractionOfTime<0 || wavePeakAsFractionOfTime>1 || waveBottomAsFractionOfTime<0 || waveBottomAsFractionOfTime>1){
				throw new IllegalArgumentException("Wavepeak and -bottom must be between 0 and 1");
			}
			if (wavePeakAsFractionOfTime<=waveBottomAsFractionOfTime) throw new IllegalArgumentException("Wave peak must be larger than wave bottom");
		}
		this.startValue = startValue;
		this.endValue = endValue;
		this.steps = steps;
		this.repetitions = repetitions;
		// The fraction scales half a period: 0.5 gives 90 degrees, or π/2 radians.
		this.wavePeakRadians = wavePeakAsFractionOfTime==-1? -1 : Math.toRadians( wavePeakAsFractionOfTime*180);
		this.waveBottomRadians = waveBottomAsFractionOfTime==-1? -1 : Math.toRadians( waveBottomAsFractionOfTime*180);
		// Sine angle advanced per step; in linear mode both ends are -1, so this is 0.
		this.waveIncrementRadians = (wavePeakRadians - waveBottomRadians)/steps;
		this.waveBaseIncrement = wavePeakAsFractionOfTime==-1? -1 : computeBaseIncrement();
		this.currentValue = startValue;
		this.currentStep = 0;
		this.currentRepetition = 0;
	}
	/**
	 * Raises the per-step base increment in steps of total/10000 until the sine-weighted steps of
	 * one pass exceed the total by at least that margin. With total 10, the margin is 0.001.
	 */
	private double computeBaseIncrement(){
		double totalIncrement = Math.abs(endValue-startValue);
		double newWaveBaseIncrement = totalIncrement/steps;
		boolean done=false;
		while (!done){
			newWaveBaseIncrement += totalIncrement/10000;
			double sum=0;
			for (int i=0; i<steps; i++) sum += newWaveBaseIncrement* Math.sin(waveBottomRadians+waveIncrementRadians*(i));
			done = sum-totalIncrement>=totalIncrement/10000;
		}
		return newWaveBaseIncrement;
	}

	
	public double getCurrentValue(){
		return this.currentValue;
	}
	public double getEndValue(){
		return this.endValue;
	}
	public double getStartValue(){
		return this.startValue;
	}
	public int getSteps(){
		return this.steps;
	}
	
	public boolean isFinished(){
		return this.finished;
	}
	
	/**
	 * Step to a new value in the transform, which is returned and also accessible as a class property.
	 * @return A double
	 */
	public double step(){
		if (!isFinished()){
			
			// Odd repetitions run back from the end value to the start value.
			final boolean reversing = (currentRepetition%2==1);
			// True when the value grows in this pass: from 0 to 10, forwards unless reversing.
			final boolean forwards = !(startValue>endValue&&!reversing || startValue<endValue&&reversing);
			double increment=0;
			if (wavePeakRadians>=0){
				// Reversing walks the angle from peak down to bottom, mirroring the forward pass.
				increment = waveBaseIncrement * Math.sin(reversing? wavePeakRadians-waveIncrementRadians*currentStep : waveBottomRadians+waveIncrementRadians*(currentStep));
			} else {
				// Linear: 0 to 10 in 5 steps adds 2 per step.
				increment = Math.abs(endValue-startValue)/steps;
			}
			if (!forwards) increment *= -1;
			double proposedValue = currentValue+increment;
			double baseValue = reversing? startValue : endValue;
			// Overshoot is clamped to the target, so the exact equality check below can match.
			if (!forwards? proposedValue<baseValue : proposedValue>baseValue){
				proposedValue = baseValue;
			}
			currentValue = proposedValue;
			currentStep++;
			if (currentValue == baseValue){
				// reached a transform end value: either reverse, or finish.
				if (repetitions == -1){
					// Repeating forever just flips between forward (0) and reversing (1).
					currentRepetition = currentRepetition!=0?0:1;
					currentStep=0;
				} else if (this.currentRepetition >= this.repetitions){
					finished = true;
					if (finishedCallback!=null) finishedCallback.perform();
				} else {
					this.currentRepetition++;
					currentStep=0;
				}
			}
		}
		return currentValue;
	}
	
	
	
	@SuppressWarnings("unused")
	@Deprecated
	public TransformationOld(){};

	
	private double startValue,endValue,currentValue;
	private int steps,repetitions,currentRepetition;
	private int currentStep;
	private double wavePeakRadians,waveBottomRadians;
	private double waveIncrementRadians,waveBaseIncrement;
	
	private boolean finished;
	/**
	 * Transient: the callback is not serialized and is null after deserializing.
	 */
	private transient Callback finishedCallback;
	
}
