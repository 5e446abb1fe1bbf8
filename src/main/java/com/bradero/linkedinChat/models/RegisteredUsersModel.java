/*
 * A plain holder with one public id string and no behavior.
 */
package com.bradero.linkedinChat.models;

public class RegisteredUsersModel {
	public String id;

}
