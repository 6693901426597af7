/*
 * Turns a formula name into a Formula whose compute takes BigDecimal arguments by position. create
 * picks the class by suffix for the scaled products, where the numeric prefix becomes a fixed
 * factor, or by exact name for the rest; an unknown name raises AppException. The pure products
 * stay exact in BigDecimal. The last four classes compute in float or double and round the result
 * to 10 significant digits with HALF_UP.
 */
package at.fenlebex.ralfmuellerbooklet.core.logic;

import at.fenlebex.ralfmuellerbooklet.AppException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Erzeugt Rechenformeln
 *
 */
public class FormulaFactory {

	/**
	 * Suffix checks run before exact names, and each scaled suffix is cut off to leave the factor:
	 * "2.5*x*y" ends with "*x*y", so 2.5 becomes the ScaledProductFormula factor. "x*y" lacks the
	 * leading star of "*x*y", so it falls through to ProductFormula. An empty or non-numeric
	 * prefix, as in "*x", makes the BigDecimal constructor throw NumberFormatException.
	 */
	public static Formula create(String formulaName) {
		Formula out;
		if(formulaName.endsWith("*x")) {
			BigDecimal factor = new BigDecimal(formulaName.substring(0, formulaName.length()-2));
			out = new ScaledFormula(factor);
		} else if(formulaName.endsWith("*x*y")) {
			BigDecimal factor = new BigDecimal(formulaName.substring(0, formulaName.length()-4));
			out = new ScaledProductFormula(factor);
		} else if(formulaName.endsWith("*x*y*z")) {
			BigDecimal factor = new BigDecimal(formulaName.substring(0, formulaName.length()-6));
			out = new ScaledTripleFormula(factor);
		} else if("x*y".equals(formulaName)) {
			out = new ProductFormula();
		} else if("x*y*z".equals(formulaName)) {
			out = new TripleProductFormula();
		} else if("heparin_70max4000".equals(formulaName)) {
			out = new HeparinFormula();
		} else if("surf_dubois".equals(formulaName)) {
			out = new SurfDuboisFormula();
		} else if("surf_mostseller".equals(formulaName)) {
			out = new SurfMostSellerFormula();
		} else if("amvadult".equals(formulaName)) {
			out = new AmvAdultFormula();
		} else if("bmi".equals(formulaName)) {
			out = new BmiFormula();
		} else 
			throw new AppException("Invalid function name: "+formulaName);
		return out;
	}

	/**
	 * Eine variable Rechenformel
	 *
	 */
	public static interface Formula {
		/**
		 * Arguments are read by position: too few make compute fail with
		 * ArrayIndexOutOfBoundsException, and extra ones are ignored.
		 */
		BigDecimal compute(BigDecimal... in);
	}
		
	/**
	 * Multipliziert einen parameter mit einem fixen faktor
	 *
	 */
	public static class ScaledFormula implements Formula {
	
		BigDecimal factor;
		
		public ScaledFormula(BigDecimal factor) {
			super();
			this.factor = factor;
		}

		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			return factor.multiply(a);
		}
	}
	
	/**
	 * Multipliziert zwei Parameter
	 *
	 */
	public static class ProductFormula implements Formula {
	
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			return a.multiply(b);
		}
	}
	
	/**
	 * Multipliziert drei Parameter
	 *
	 */
	public static class TripleProductFormula implements Formula {
	
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			BigDecimal c = in[2];
			return a.multiply(b).multiply(c);
		}
	}

	/**
	 * Multipliziert zwei Parameter mit einem fixen faktor
	 *
	 */
	public static class ScaledProductFormula implements Formula {
	
		BigDecimal factor;
		
		public ScaledProductFormula(BigDecimal factor) {
			super();
			this.factor = factor;
		}

		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			return factor.multiply(a).multiply(b);
		}
	}
	
	
	/**
	 * Multipliziert drei Parameter mit einem fixen faktor
	 *
	 */
	public static class ScaledTripleFormula implements Formula {
	
		BigDecimal factor;
		
		public ScaledTripleFormula(BigDecimal factor) {
			super();
			this.factor = factor;
		}

		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			BigDecimal c = in[2];
			return factor.multiply(a).multiply(b).multiply(c);
		}
	}
	
	
	/**
	 * Multipliziert 70 * zweiten Parameter (maximal 4000) mit dem ersten Parameter
	 *
	 */
	public static class HeparinFormula implements Formula {
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			//dosierung nach Gewicht
			BigDecimal dosage = new BigDecimal(70).multiply(b);
			//maximale dosierung mit 4000
			if(dosage.compareTo(new BigDecimal(4000)) > 0)
				dosage = new BigDecimal(4000);
			// Computes 70 times the second argument, capped at 4000, times the first: a second
			// argument of 50 gives 3500, while 60 gives 4200, which is capped to 4000.
			return dosage.multiply(a);
		}
	}
	
	
	public static class SurfDuboisFormula implements Formula {
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			// Both inputs go through floatValue before Math.pow, and the result is 0.007184 times
			// a^0.725 times b^0.425.
			double da0725 = Math.pow(a.floatValue(), 0.725);
			double db0425 = Math.pow(b.floatValue(), 0.425);
			double r = db0425 * (0.007184 * da0725);
			MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
			return new BigDecimal(r, mc);
		}
	}

	public static class SurfMostSellerFormula implements Formula {
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			double ma = a.floatValue();
			double mb = b.floatValue();
			// Takes the square root of the product over 3600: 180 and 80 give sqrt(14400 / 3600) =
			// 2.
			double r = Math.sqrt(ma * mb  / 3600.0F);
			MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
			return new BigDecimal(r, mc);
		}
	}
	
	public static class AmvAdultFormula implements Formula {
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			float ma = a.floatValue();
			float mb = b.floatValue();
			
			double limit = 800;
			double mult = ma * mb;
			// The product is capped at 800 before it is scaled by 12/1000: 5 and 100 give 6.0,
			// while 10 and 100 give 1000, which is capped to 800, so 9.6.
			if(mult>limit)
				mult = limit;
			
			double r = 12.0 * mult / 1000.0F ;
			MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
			return new BigDecimal(r, mc);
		}
	}
	
	public static class BmiFormula implements Formula {
		@Override
		public BigDecimal compute(BigDecimal... in) {
			BigDecimal a = in[0];
			BigDecimal b = in[1];
			double ma = a.doubleValue(); //cm
			double mb = b.doubleValue(); //gewicht
			// The first argument is divided by 100 and squared, and the result divides the second:
			// 180 and 81 give 81 / 3.24 = 25. A first argument of zero yields Infinity or NaN,
			// which new BigDecimal rejects with NumberFormatException.
			double r = ( mb ) / Math.pow((ma / 100.0), 2);
			MathContext mc = new MathContext(10, RoundingMode.HALF_UP);
			return new BigDecimal(r, mc);
		}
	}
}
