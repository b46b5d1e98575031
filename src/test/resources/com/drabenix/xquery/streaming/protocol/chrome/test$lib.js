function greet(name) {
	host.log("hello " + name);
}
