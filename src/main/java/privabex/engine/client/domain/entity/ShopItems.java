/*
 * Groups the item types a shop offers: weapons, ammo, vehicles and houses, each held as a list.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;
import java.util.List;

public class ShopItems implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<WeaponType> shopWeapons;
	private List<AmmoType> shopAmmo;
	private List<VehicleType> shopCars;
	private List<HouseType> shopHouses;

	public ShopItems() {
	}
	
	/**
	 * Stores the given lists themselves rather than copies, so later changes made through the
	 * caller's references show up through the getters.
	 */
	public ShopItems(List<WeaponType> shopWeapons, List<AmmoType> shopAmmo, List<VehicleType> shopCars,
			List<HouseType> shopHouses) {
		this.shopWeapons = shopWeapons;
		this.shopAmmo = shopAmmo;
		this.shopCars = shopCars;
		this.shopHouses = shopHouses;
	}
	
	public List<AmmoType> getShopAmmo() {
		return shopAmmo;
	}
	
	public List<VehicleType> getShopCars() {
		return shopCars;
	}
	
	public List<WeaponType> getShopWeapons() {
		return shopWeapons;
	}
}
