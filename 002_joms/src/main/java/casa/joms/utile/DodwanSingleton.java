/*
 * Lazily creates one shared Dodwan. If creation fails, it prints the error and returns null, and
 * the next call tries again.
 */
package casa.joms.utile;

import casa.dodwan.run.Dodwan;

public class DodwanSingleton {

	private static Dodwan dodwan=null;

	private DodwanSingleton(){}

	public static Dodwan getDodwan(){
		if(dodwan==null){
			try {
				dodwan = new Dodwan();
			} catch (Exception e) {
				System.out.println(e);
			}
		}

		return dodwan;
	}
}
