package e;

public class j extends i_2 {
}
