/*
 * Binary comparison node in a script expression tree, read from the stream as left operand, a
 * short operator code, then right operand, where an operand may itself be another Comparison.
 * evaluate returns 1 or 0, so a nested node's result feeds straight into its parent as a number.
 */
package com.fs.arpg;

public final class Comparison implements Expression {
	private int op;
	private Expression left;
	private Expression right;

	public final void parse(SpriteSheet reader) {
		this.left = Comparison.createOperand(reader);
		this.op = reader.readShort();
		this.right = Comparison.createOperand(reader);
	}

	/**
	 * Codes 0 to 5 compare the two values, 6 is true only when both are positive, 7 when either
	 * is, and any other code gives 0. For 6 the right side is skipped once the left is 0 or less,
	 * and for 7 once the left is positive. Example: left 3 and right -1 give 0 under code 6 and 1
	 * under code 7.
	 */
	public final int evaluate() {
		switch (this.op) {
		case 0: {
			return this.left.evaluate() == this.right.evaluate() ? 1 : 0;
		}
		case 1: {
			return this.left.evaluate() != this.right.evaluate() ? 1 : 0;
		}
		case 2: {
			return this.left.evaluate() < this.right.evaluate() ? 1 : 0;
		}
		case 3: {
			return this.left.evaluate() <= this.right.evaluate() ? 1 : 0;
		}
		case 4: {
			return this.left.evaluate() > this.right.evaluate() ? 1 : 0;
		}
		case 5: {
			return this.left.evaluate() >= this.right.evaluate() ? 1 : 0;
		}
		case 6: {
			return this.left.evaluate() > 0 && this.right.evaluate() > 0 ? 1 : 0;
		}
		case 7: {
			return this.left.evaluate() <= 0 && this.right.evaluate() <= 0 ? 0 : 1;
		}
		}

		return 0;
	}

	private static Expression createOperand(SpriteSheet reader) {
		short type;
		Expression operand;
		// Type 2 nests another comparison; any other type becomes a Condition.
		if ((type = reader.readShort()) == 2) {
			operand = new Comparison();
		} else {
			operand = new Condition(type);
		}

		operand.parse(reader);
		return operand;
	}
}
