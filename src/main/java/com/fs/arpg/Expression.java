package com.fs.arpg;

/**
 * A node of a script condition: it reads its operands from the script and evaluates to an int
 * (1 or 0 for a test).
 */
public interface Expression {
	/**
	 * Reads this node's operands from the script reader.
	 */
	void parse(SpriteSheet reader);

	/**
	 * A test yields 1 when true and 0 when false.
	 */
	int evaluate();
}
